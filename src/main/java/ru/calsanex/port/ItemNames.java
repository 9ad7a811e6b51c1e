/*
 * Maps English item names to Russian display labels through one static table filled once when the
 * class loads. Callers pass a name to ru, which normalises its case and surrounding whitespace
 * before the lookup and hands back the input unchanged when no entry matches.
 */
package ru.calsanex.port;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Russian display names for items. The canonical English name is looked up case-insensitively; unknown names fall
 *  back to themselves. */
final class ItemNames {

    /**
     * Keys are all lowercase with no surrounding spaces because ru normalises its input to that
     * form before the lookup; a key with a capital letter would never match.
     */
    private static final Map<String, String> RU = new HashMap<>();
    /**
     * A repeated English key would replace the earlier Russian label, so the last put for a key
     * wins.
     */
    private static void put(String en, String ru) { RU.put(en, ru); }
    static {
        put("magnifying glass", "Лупа");
        put("recorder", "Диктофон");
        put("can", "Банка");
        put("can with water", "Банка с водой");
        put("can lid", "Крышка от банки");
        put("door knob", "Дверная ручка");
        put("cleaning fluid", "Чистящая жидкость");
        put("rag", "Тряпка");
        put("box of matches", "Коробок спичек");
        put("lamp", "Лампа");
        put("journal", "Журнал");
        put("house key", "Ключ от дома");
        put("golden key", "Золотой ключ");
        put("blue key", "Синий ключ");
        put("silver key", "Серебряный ключ");
        put("small key", "Маленький ключ");
        put("big key", "Большой ключ");
        put("car key", "Ключ от машины");
        put("case", "Футляр");
        put("box with typewriter", "Коробка с печатной машинкой");
        put("envelope", "Конверт");
        put("envelope with letter", "Конверт с письмом");
        put("envelope with letter and address", "Конверт с письмом и адресом");
        put("paper with markings", "Бумага с пометками");
        put("letter in italian", "Письмо по-итальянски");
        put("newspaper", "Газета");
        put("stethoscope", "Стетоскоп");
        put("knife", "Нож");
        put("oiler", "Маслёнка");
        put("hammer", "Молоток");
        put("rope", "Верёвка");
        put("pen", "Ручка");
        put("pencil", "Карандаш");
        put("boring tool", "Бурав");
        put("metal rod", "Металлический прут");
        put("crowbar", "Лом");
        put("screwdriver", "Отвёртка");
        put("pliers", "Плоскогубцы");
        put("shovel", "Лопата");
        put("shear", "Секатор");
        put("wire", "Проволока");
        put("mirror", "Зеркало");
        put("mirror with wire", "Зеркало с проволокой");
        put("nail", "Гвоздь");
        put("battery", "Батарейка");
        put("rock", "Булыжник");
        put("stone", "Камень");
        put("branch", "Ветка");
        put("amulet", "Амулет");
        put("leaves", "Листья");
        put("claw", "Коготь");
        put("tooth", "Зуб");
        put("dust cath", "Прах Кэтрин");
        put("dust claw", "Прах с когтя");
        put("dust mix", "Смешанный прах");
    }

    /**
     * No instances are made; the class only offers the static lookup.
     */
    private ItemNames() {}

    /** Russian label for a canonical english {@code name}, or {@code name} itself if untranslated. */
    static String ru(String name) {
        // Null and empty names are returned as they came, so toLowerCase is never called on null.
        if (name == null || name.isEmpty()) return name;
        // Locale.ROOT keeps lowercasing independent of the device language; for example " Lamp "
        // becomes "lamp" and yields "Лампа".
        String r = RU.get(name.toLowerCase(Locale.ROOT).trim());
        // On a miss the original string is returned with its own case and spacing, not the
        // normalised key.
        return r != null ? r : name;
    }
}
