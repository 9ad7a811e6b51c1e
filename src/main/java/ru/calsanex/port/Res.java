package ru.calsanex.port;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaDataSource;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

/**
 * Архив игровых ресурсов: каталог записей в начале файла, сами файлы
 * читаются напрямую по смещению и длине, без распаковки.
 */
public class Res {
    /**
     * Раскладка каталога: число записей по смещению COUNT_AT, записи с DIR_AT
     * по STRIDE байт; в записи имя до NAME_LEN байт, смещение и длина файла.
     */
    private static final int DIR_AT = 260;
    /**
     * An entry holds a name of up to 64 bytes at its start, with the offset at 84 and the length
     * at 88, each 4-byte little-endian. The count sits at 256 and entries start right after it at
     * 260, so entry i is at base+260+92*i.
     */
    private static final int NAME_LEN = 64;
    private static final int OFF_AT = 84;
    private static final int LEN_AT = 88;
    private static final int STRIDE = 92;
    private static final int COUNT_AT = 256;

    private final RandomAccessFile file;
    /**
     * Смещение архива внутри файла (для архива, лежащего в APK, - см. {@link #inside}).
     */
    private final long base;
    /**
     * Имя в нижнем регистре -> {смещение, длина}.
     */
    private final Map<String, long[]> index = new HashMap<>();

    /**
     * Второй архив поверх основного: его записи заменяют основные, если
     * включена замена текстов или речи.
     */
    private volatile Res overlay;
    /**
     * Volatile so readers on other threads see values set by setOverlay without locking.
     */
    private volatile boolean overlayText, overlayVoice;

    public void setOverlay(Res over, boolean text, boolean voice) {
        overlay = over;
        overlayText = text;
        overlayVoice = voice;
    }

    /** Есть ли архив поверх. */
    public boolean hasOverlay() { return overlay != null; }

    /** Заменяет ли архив поверх речь. */
    public boolean overlayVoice() { return overlay != null && overlayVoice; }

    /** Берётся ли запись {@code name} из архива поверх. */
    public boolean shadows(String name) { return name != null && shadowed(name); }

    /**
     * Речь (dlg*.ogg, msg*.ogg) заменяется при overlayVoice, остальное - при overlayText.
     */
    private boolean shadowed(String name) {
        if (overlay == null) return false;
        String key = name.toLowerCase();
        // Only names present in the overlay can be replaced.
        if (!overlay.index.containsKey(key)) return false;
        // For example, "dlg01.ogg" follows the voice flag and "intro.ogg" the text flag.
        if (key.endsWith(".ogg") && (key.startsWith("dlg") || key.startsWith("msg"))) return overlayVoice;
        return overlayText;
    }

    /**
     * The archive at base in file, its directory read. A directory that can't be read leaves no
     * file open.
     */
    private static Res read(RandomAccessFile file, long base) throws IOException {
        Res res=new Res(file, base);
        try { res.readDirectory(); } catch (IOException e) { file.close(); throw e; }
        return res;
    }

    private Res(RandomAccessFile file, long base) {
        this.file=file;
        this.base=base;
    }

    /**
     * Архив, лежащий несжатым в assets: читается прямо из APK
     * (ApplicationInfo.sourceDir) по смещению ассета.
     */
    public static Res inside(Context context, String asset) {
        AssetFileDescriptor afd=null;
        try {
            afd=context.getAssets().openFd(asset);
            // The whole APK is opened and read at the asset offset. openFd fails for compressed
            // assets, so the archive must be stored uncompressed.
            RandomAccessFile file=new RandomAccessFile(context.getApplicationInfo().sourceDir, "r");
            return read(file, afd.getStartOffset());
        } catch (Exception e) {
            Log.w("scratches", "архив "+asset+" не читается из пакета: "+e);
            return null;
        } finally {
            // Only the descriptor is closed; the APK file stays open for reads.
            if (afd!=null) {
                try { afd.close(); } catch (Exception ignored) {}
            }
        }
    }

    /** null, если файла нет или каталог не читается. */
    public static Res open(File f) {
        if (f==null || !f.isFile()) return null;
        try {
            return read(new RandomAccessFile(f, "r"), 0);
        } catch (Exception e) {
            return null;
        }
    }

    private void readDirectory() throws IOException {
        /** Заголовок с числом записей. */
        byte[] head=new byte[COUNT_AT+8];
        file.seek(base);
        file.readFully(head);
        int count=ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt(COUNT_AT);
        // The upper limit keeps count*STRIDE within int, at most 92,000,000 bytes.
        if (count<=0 || count>1_000_000) throw new IOException("каталог не разобран");

        byte[] entries=new byte[count*STRIDE];
        file.seek(base+DIR_AT);
        file.readFully(entries);
        ByteBuffer bb=ByteBuffer.wrap(entries).order(ByteOrder.LITTLE_ENDIAN);
        for (int i=0; i<count; i++) {
            int at=i*STRIDE;
            int n=at;
            while (n<at+NAME_LEN && entries[n]!=0) n++;
            // ISO-8859-1 maps each byte to one char. Lowercase names make lookups
            // case-insensitive.
            String name=new String(entries, at, n-at, "ISO-8859-1").toLowerCase();
            // Read as unsigned, so offsets and lengths up to 4 GiB stay positive.
            long off=bb.getInt(at+OFF_AT)&0xFFFFFFFFL;
            long len=bb.getInt(at+LEN_AT)&0xFFFFFFFFL;
            // Empty names are skipped; with duplicate names the later entry wins.
            if (!name.isEmpty()) index.put(name, new long[]{off, len});
        }
    }

    public boolean has(String name) { return shadowed(name) || index.containsKey(name.toLowerCase()); }

    /**
     * Источник данных записи для MediaPlayer.setDataSource(MediaDataSource):
     * читает прямо из архива, без копии в памяти. null, если записи нет.
     */
    public android.media.MediaDataSource source(String name) {
        if (shadowed(name)) return overlay.source(name);
        final long[] e=index.get(name.toLowerCase());
        if (e==null) return null;
        return new android.media.MediaDataSource() {
            @Override public long getSize() { return e[1]; }

            @Override public int readAt(long pos, byte[] buf, int off, int len) throws IOException {
                long size=e[1];
                // -1 tells the player the end is reached.
                if (pos>=size) return -1;
                int n=(int) Math.min(len, size-pos);
                // Locked on the archive because seek and read share one file pointer with read().
                synchronized (Res.this) {
                    file.seek(base+e[0]+pos);
                    // May return fewer than n bytes.
                    return file.read(buf, off, n);
                }
            }

            // Nothing to close, since the file belongs to the archive.
            @Override public void close() {}
        };
    }

    /** Число записей в каталоге. */
    public int size() { return index.size(); }

    /** Полное содержимое записи {@code name} или null, если её нет или она не читается. */
    public synchronized byte[] read(String name) {
        if (shadowed(name)) return overlay.read(name);
        long[] e=index.get(name.toLowerCase());
        // Empty entries and those over 2 GiB give null.
        if (e==null || e[1]<=0 || e[1]>Integer.MAX_VALUE) return null;
        byte[] data=new byte[(int) e[1]];
        try {
            file.seek(base+e[0]);
            file.readFully(data);
            return data;
        } catch (IOException ex) {
            return null;
        }
    }
}
