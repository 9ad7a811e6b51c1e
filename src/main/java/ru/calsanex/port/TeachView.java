package ru.calsanex.port;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;

/** Tutorial overlay: pages of hint text, advanced by tapping, with next and skip keys. */
public class TeachView extends FrameLayout {
	/**
	 * Scale factors for GameTextView, multiplied by display density in text().
	 */
	private static final float HEAD = 0.32f;            // section headers
	private static final float BODY = 0.26f;
	private static final int SIDE_DP = 46;
	private static final int GAP_DP = 28;
	private static final int GLYPH_DP = 96;
	/**
	 * Used for both the fade-in in start() and the fade-out in finish().
	 */
	private static final long FADE_MS = 220;
	public static final long WAIT_MS = 2400;

	/** Placeholder in a line that is drawn as the bag icon. */
	private static final String MARK = "@bag";
	/**
	 * Each inner array is one page. Within a page, a blank line starts a new column and a leading
	 * "#" marks a header.
	 */
	private static final String[][] RU = {{
		"#НАВИГАЦИЯ",
		"В панорамном режиме действия и перемещение осуществляются наведением курсора на активную область",
		"В режиме крупного плана долгий тап подсвечивает активные зоны для взаимодействия",
		"Одновременный тап двумя пальцами — возврат",
		"",
		"#ИНВЕНТАРЬ",
		"Иконка @bag открывает инвентарь",
		"В панорамном режиме выбранный предмет можно применить, наведя его на активную зону",
		"В режиме крупного плана долгий тап подсветит все активные зоны, доступные для взаимодействия с предметом",
		"Одновременно выбрав второй предмет в инвентаре, его можно скомбинировать с первым"}};
	private static final String[][] EN = {{
		"#NAVIGATION",
		"In panoramic view, swipe to look around and tap an active spot to interact",
		"In static view, press and hold to see active interaction spots",
		"Tap with two fingers to return",
		"",
		"#INVENTORY",
		"Tap @bag to open the inventory",
		"In panoramic view, the currently held item can be used by targeting any interaction spot",
		"In static view, press and hold to see the spots where the held item can be used",
		"Tap a second item in your inventory to combine it with the current one"}};

	private final GameFont font;
	private final float density;
	private final LinearLayout column;
	private final Key next, skip;
	private String[][] text;
	private int page;
	private Runnable done;

	public TeachView(Context c, Res res, GameFont f, boolean ru) {
		super(c);
		font = f;
		text = ru ? RU : EN;
		density = c.getResources().getDisplayMetrics().density;
		// An alpha of 0xE6 is 230 of 255, about 90% opaque black.
		setBackgroundColor(0xE6000000);
		setVisibility(GONE);
		column = new LinearLayout(c);
		column.setOrientation(LinearLayout.HORIZONTAL);       // blocks side by side
		LayoutParams cp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		cp.gravity = Gravity.CENTER_VERTICAL;
		cp.leftMargin = cp.rightMargin = Math.round(56 * density);
		addView(column, cp);
		next = corner("right", Gravity.END | Gravity.CENTER_VERTICAL, this::step);
		skip = corner("back", Gravity.END | Gravity.BOTTOM, this::finish);
	}

	/** A text view in the game font, scaled by density and tinted. */
	private GameTextView text(float scale, int color) {
		GameTextView t = new GameTextView(getContext());
		t.setFont(font);
		t.setScale(scale * density);
		t.setTextColor(color);
		return t;
	}

	/** A square key with art from assets/ui, added at the given gravity. */
	private Key corner(String glyph, int gravity, Runnable act) {
		Key k = new Key(getContext(), art(glyph), 153 /* = 0.6 */, act, null);
		int s = Math.round(SIDE_DP * density), m = Math.round(6 * density);
		LayoutParams p = new LayoutParams(s, s);
		p.gravity = gravity;
		p.bottomMargin = m;
		p.rightMargin = m;
		addView(k, p);
		return k;
	}

	/**
	 * Returns null when the asset can't be opened or decoded, so keys and icons then show no art
	 * instead of throwing.
	 */
	private Bitmap art(String name) {
		try (InputStream is = getContext().getAssets().open("ui/" + name + ".png")) {
			return BitmapFactory.decodeStream(is);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Keeps the current page index, so RU and EN must have the same number of pages.
	 */
	public void setRu(boolean russian) { text = russian ? RU : EN; if (getVisibility() == VISIBLE) show(); }

	/** Shows the first page with a fade-in; end runs once the overlay is closed. */
	public void start(Runnable end) {
		done = end;
		page = 0;
		show();
		// Alpha drops to 0 before the view becomes visible, so no frame is drawn at full opacity
		// ahead of the fade.
		setAlpha(0f);
		setVisibility(VISIBLE);
		animate().alpha(1f).setDuration(FADE_MS).start();
	}

	/** Lays the current page out; each run of lines between blank lines becomes its own block,
	 *  "#" lines are headers and lines containing MARK get the bag icon. */
	private void show() {
		column.removeAllViews();
		LinearLayout b = null;
		for (String line : text[page]) {
			// Repeated or leading blank lines just leave b null. A block is made only when a
			// non-blank line needs it, so no empty columns appear.
			if (line.isEmpty()) { b = null; continue; }   // ends the current block
			if (b == null) b = block();
			final float gap;
			final View v;
			if (line.startsWith("#")) {
				GameTextView h = text(HEAD, 0xFFFFFFFF);
				h.setText(line.substring(1));
				v = h;
				// A header that opens a block sits flush; a header that follows other lines is
				// pushed down by GAP_DP.
				gap = b.getChildCount() == 0 ? 0 : GAP_DP;
			} else {
				if (line.contains(MARK)) v = withIcon(line);
				else {
					GameTextView t = text(BODY, 0xFFE8E4DA);
					t.setText(line);
					v = t;
				}
				gap = 9.52f;
			}
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
			// Gaps are in dp. At density 2, GAP_DP 28 gives 56 px and 9.52 dp gives 19 px.
			p.topMargin = Math.round(gap * density);
			b.addView(v, p);
		}
		// The next key is hidden on the last page, but a tap there still closes the overlay
		// through step().
		next.setVisibility(page >= text.length - 1 ? INVISIBLE : VISIBLE);
	}

	/** One column; columns after the first are spaced from the previous one. */
	private LinearLayout block() {
		LinearLayout c = new LinearLayout(getContext());
		c.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);         // equal-width columns
		p.leftMargin = column.getChildCount() == 0 ? 0 : Math.round(42 * density);
		column.addView(c, p);
		return c;
	}

	/** A line whose MARK is replaced by the bag icon between the text before and after it. */
	private View withIcon(String line) {
		LinearLayout row = new LinearLayout(getContext());
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		// Only the first MARK is replaced; any later one stays in the text.
		int at = line.indexOf(MARK);
		int glyph = Math.round(26 * density);
		// null marks the icon's slot
		String[] parts = {line.substring(0, at).trim(), null,
			line.substring(at + MARK.length()).trim()};
		boolean bagged = false;
		for (String part : parts)
			if (part == null) {
				ImageView ic = new ImageView(getContext());
				ic.setScaleType(ImageView.ScaleType.FIT_CENTER);
				ic.setImageBitmap(art("bag"));
				LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(glyph, glyph);
				p.leftMargin = p.rightMargin = Math.round(6 * density);
				row.addView(ic, p);
				bagged = true;
			} else if (!part.isEmpty()) {
				GameTextView t = text(BODY, 0xFFE8E4DA);
				t.setText(part);
				// text after the icon takes the remaining width
				row.addView(t, bagged ? new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
					: new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			}
		return row;
	}

	private void step() {
		// Stepping past the last page closes the overlay instead of advancing.
		if (page + 1 >= text.length) finish();
		else { page++; show(); }
	}

	/** Closes the overlay if it is shown. */
	public void back() {
		if (getVisibility() == VISIBLE) finish();
	}

	/** Fades the overlay out, then runs the end callback. */
	private void finish() {
		animate().alpha(0f).setDuration(FADE_MS).withEndAction(() -> {
			setVisibility(GONE);
			// Alpha is restored after hiding. start() sets it back to 0 before the next fade-in.
			setAlpha(1f);
			if (done != null) done.run();
		}).start();
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Returning true for every event keeps the down event, so the matching ACTION_UP arrives
		// here. It also stops touches reaching views beneath the overlay.
		if (e.getActionMasked() == MotionEvent.ACTION_UP) step();  // tap anywhere advances
		return true;
	}
}
