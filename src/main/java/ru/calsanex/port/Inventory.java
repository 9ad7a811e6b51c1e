package ru.calsanex.port;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * iScratches Wallet & Inventory shell.
 *
 * <p><b>The Wallet</b> is a persistent rail of buttons along the right edge: a top "menu" (setup) button, a "bag"
 * (inventory) toggle below it, and a bottom "back" (leave) button shown while a way out is armed.
 *
 * <p><b>The Inventory</b> slides out from the rail and holds every item in {@code world.carried}. The <b>held item</b>
 * wears a <i>stuck</i> (pressed/engaged) frame.
 */
public class Inventory extends FrameLayout {

    private static final int DIM_BTN   = 0x99;      // alpha of the wallet buttons
    private static final int BTN_DP    = 46;       // wallet button size
    private static final int ICON_DP   = 78;       // bag item icon
    private static final int PAD_DP    = 10;
    private static final int BTN_GAP_DP = 6;       // breathing room between the right-hand controls

    public interface Listener {
        /** Opening the inventory changed. */
        void onOpenChanged(boolean open);
        /** A carried item was tapped. */
        void onItemTapped(String itemId);
        /** The setup (menu) button was tapped. */
        void onSetup();
    }

    /** Drives the right-edge glass lens: its inner edge (x, px from our left) and how far the panel is out (px). */
    public interface Glass { void set(float x, float out, boolean animate); }

    private final Res res;
    private World world;
    private Glass glass;

    private final LinearLayout column;     // the inventory items, one under another
    private final ScrollView scroll;       // the slide-out panel housing the column
    private final View catcher;            // full-screen scrim that closes the bag
    private final Key setupBtn;         // persistent wallet: top button opens setup
    private final Key bagBtn;           // persistent wallet: button below setup toggles the inventory
    private Key backBtn;                // persistent wallet: bottom leave button, shown only while a way out is armed

    private ValueAnimator slider;
    private final float density;

    private final Map<String, Bitmap> icons = new HashMap<>();

    private Listener listener;
    private String held;                    // currently stuck (engaged) itemId, or null
    private boolean open;

    public Inventory(Context ctx, World world, Res res) {
        super(ctx);
        this.world = world;
        this.res = res;
        this.density = ctx.getResources().getDisplayMetrics().density;

        // Items stack in a column, centered vertically by the scroll.
        column = new LinearLayout(ctx);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_VERTICAL);
        column.setPadding(dp(PAD_DP), dp(PAD_DP), dp(PAD_DP), dp(PAD_DP));

        scroll = new ScrollView(ctx);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(Color.TRANSPARENT);
        scroll.addView(column);
        scroll.setVisibility(View.GONE);

        // Catcher covers the WHOLE screen while the bag is open so any tap anywhere closes it. The scroll panel sits
        // ON TOP of it (added after) so taps on the panel/items still reach the items.
        catcher = new View(ctx);
        catcher.setVisibility(View.GONE);
        catcher.setOnClickListener(v -> setOpen(false));
        addView(catcher, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // The panel width of 98dp is repeated in setOpen, slide and shut. All four must stay
        // equal, or the closed panel will not sit fully off the right edge.
        LayoutParams sp = new LayoutParams(dp(98), ViewGroup.LayoutParams.MATCH_PARENT);
        sp.gravity = Gravity.END;
        addView(scroll, sp);

        // The persistent Wallet buttons: the menu (setup) and the bag stacked from the top of the rail, the leave
        // button at the bottom (shown only while a way out is armed).
        setupBtn = new Key(getContext(), art("menu"), DIM_BTN, () -> { if (listener != null) listener.onSetup(); }, null);
        addView(setupBtn, corner(Gravity.TOP, dp(BTN_GAP_DP)));
        bagBtn = new Key(getContext(), art("bag"), DIM_BTN, () -> setOpen(!open), null);
        // This sits one button plus two gaps from the top, just under the setup button. For
        // example, setup covers 6..52dp, then a 6dp gap, so the bag starts at 46 + 6*2 = 58dp.
        addView(bagBtn, corner(Gravity.TOP, dp(BTN_DP + BTN_GAP_DP * 2)));
        // The leave button is always in the tree (just hidden) so visibility toggles instantly.
        backBtn = new Key(getContext(), art("back"), DIM_BTN, () -> { if (wayOut != null) wayOut.run(); }, null);
        backBtn.setFlash(0); // no tap-flash on the leave button
        backBtn.setVisibility(View.GONE);
        addView(backBtn, corner(Gravity.BOTTOM, dp(BTN_GAP_DP)));
    }

    private LayoutParams corner(int vertical, int margin) {
        LayoutParams p = new LayoutParams(dp(BTN_DP), dp(BTN_DP));
        p.gravity = vertical | Gravity.END;
        p.rightMargin = dp(BTN_GAP_DP);
        if (vertical == Gravity.TOP) p.topMargin = margin; else p.bottomMargin = margin;
        return p;
    }

    /** A wallet icon (ui/&lt;name&gt;.png), decoded once and cached. */
    private Bitmap art(String name) {
        Bitmap b = icons.get(name);
        // A failed open returns null and caches nothing, so a missing asset is retried on the next
        // call.
        if (b != null) return b;
        try (InputStream in = getContext().getAssets().open("ui/" + name + ".png")) {
            b = BitmapFactory.decodeStream(in);
        } catch (IOException e) { return null; }
        icons.put(name, b);
        return b;
    }

    public void setGlass(Glass glass) { this.glass = glass; }

    /** Reconcile the wallet for the current scene: hide the bag (and shut the inventory) while {@code away}, and
     *  show the leave button only when a way out is armed and the scene isn't pause-only. */
    public void slim(boolean away, boolean pauseOnly) {
        // Store this before touching visibility, so a later setWayOut fade-in respects pause-only
        // mode.
        this.pauseOnly = pauseOnly;
        bagBtn.setVisibility(away ? View.GONE : View.VISIBLE);
        backBtn.setVisibility(!pauseOnly && wayOut != null ? View.VISIBLE : View.GONE);
        // Hiding the bag also snaps the panel closed, so no open panel is left without its toggle.
        if (away) shut();
    }

    /** Manual leave (back key / edge drag) — only when a way out is armed and the scene isn't pause-only. */
    public void goBack() { if (wayOut != null && !pauseOnly) wayOut.run(); }

    /** Arm (or clear) the "way out". Arming fades in the leave button; clearing fades it out. */
    private Runnable wayOut;
    private boolean pauseOnly;
    public void setWayOut(Runnable r) {
        wayOut = r;
        // With no leave art, the way out is still armed for goBack, but the button is never shown.
        if (!backBtn.hasArt()) return; // leave asset missing
        // A button fading out (alpha at or below 0.5) counts as hidden. Re-arming mid-fade then
        // starts a fresh fade-in rather than being ignored; clearing fades out any shown button,
        // one still fading in too.
        boolean show = r != null, cur = backBtn.getVisibility() == View.VISIBLE && (!show || backBtn.getAlpha() > 0.5f);
        if (show == cur) return;
        backBtn.animate().cancel();
        if (show) {
            backBtn.setAlpha(0f);
            // In pause-only mode the alpha still animates, but the button stays GONE.
            if (!pauseOnly) backBtn.setVisibility(View.VISIBLE);
            backBtn.animate().alpha(1f).setDuration(220).start();
        } else {
            backBtn.animate().alpha(0f).setDuration(220)
                    .withEndAction(() -> { if (wayOut == null || pauseOnly) backBtn.setVisibility(View.GONE); })
                    .start();
        }
    }

    public void setListener(Listener l) { this.listener = l; }

    /** Swap the backing world (a new game), clear the icon cache and rebuild. */
    public void setWorld(World w) {
        this.world = w;
        // Cached bitmaps are keyed by icon name, and those names may point at different art in
        // another world.
        icons.clear();
        refresh();
    }

    /** Re-render for a new language — clears the icon cache and rebuilds the column. */
    public void relanguage() { icons.clear(); refresh(); }

    public String held() { return held; }

    /** Stick an inventory item (or clear with null) and rebuild the column. */
    public void setHeld(String itemId) {
        this.held = itemId;
        refresh();
    }

    public void setOpen(boolean open) {
        // Repeating the current state neither restarts the slide nor notifies the listener again.
        if (open == this.open) return;
        this.open = open;
        float w = dp(98);
        // Build the column before showing it. The panel starts fully off-screen at width w and
        // slides in to 0.
        if (open) { refresh(); scroll.setTranslationX(w); scroll.setVisibility(View.VISIBLE); catcher.setVisibility(View.VISIBLE); }
        else      { catcher.setVisibility(View.GONE); }
        slide(open ? 0f : w, open);
        if (listener != null) listener.onOpenChanged(open);
    }

    /** Slide the panel to {@code target} px (0 = open, width = closed) and move the wallet to match. */
    private void slide(float target, boolean opening) {
        float w = dp(98);
        // Reversing mid-slide cancels the old animator and continues from the panel's current
        // offset, so there is no jump.
        if (slider != null) slider.cancel();
        final float from = scroll.getTranslationX();
        ValueAnimator a = ValueAnimator.ofFloat(from, target);
        slider = a;
        a.setDuration(220);
        a.setInterpolator(opening ? new DecelerateInterpolator() : new AccelerateInterpolator());
        a.addUpdateListener(anim -> {
            float x = (Float) anim.getAnimatedValue();
            scroll.setTranslationX(x);
            // For example, with w = 196px and x = 98px, out is 98 and p is 0.5, so the bag button
            // is half faded.
            float out = w - x;                 // 0 closed .. w open
            float p = out / w;
            setupBtn.setTranslationX(-out);
            bagBtn.setTranslationX(-out);      // glide the wallet alongside the bag
            backBtn.setTranslationX(-out);
            bagBtn.setAlpha(1f - p);
            // The lens is driven only once this view has a width; before layout, getWidth() is 0.
            if (glass != null && getWidth() > 0) glass.set(getWidth() - out, out, true);
        });
        a.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator an) {
                // This reads the current state, not the slide's direction. Cancelling also ends
                // the animator, so a close that is cut short by reopening leaves the panel
                // visible.
                if (!open) scroll.setVisibility(View.GONE);
            }
        });
        a.start();
    }

    public boolean isOpen() { return open; }

    /** Snap the inventory shut with no animation. */
    public void shut() {
        if (!open) return;
        open = false;
        // Cancelling fires the end listener, which hides the panel because open is already false.
        if (slider != null) { slider.cancel(); slider = null; }
        scroll.setTranslationX(dp(98));
        scroll.setVisibility(View.GONE);
        catcher.setVisibility(View.GONE);
        setupBtn.setTranslationX(0);
        bagBtn.setTranslationX(0); bagBtn.setAlpha(1f);
        backBtn.setTranslationX(0);
        // The lens fades away where it stands, as the panel is gone.
        if (glass != null) glass.set(getWidth(), 0, true);
        if (listener != null) listener.onOpenChanged(false);
    }

    /** (Re)build the column from the carried items; the held one gets the stuck frame. */
    public void refresh() {
        column.removeAllViews();
        // This iterates over a copy of the carried list, taken at this moment.
        List<String> ids = new ArrayList<>(world.carried);
        for (String id : ids) {
            World.Item it = world.item(id);
            // Carried ids that the world cannot resolve get no button.
            if (it == null) continue;
            final String tap = id;
            Key k = new Key(getContext(), icon(it), 0xFF, () -> { if (listener != null) listener.onItemTapped(tap); }, null);
            // A null held value simply leaves every item unstuck.
            k.setStuck(id.equals(held));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(ICON_DP), dp(ICON_DP));
            lp.bottomMargin = dp(PAD_DP);
            column.addView(k, lp);
        }
    }

    /** The item's decoded icon (cached), or {@code null} when it has none / can't be decoded. */
    public Bitmap icon(World.Item it) {
        if (it == null || it.icon == null) return null;
        Bitmap b = icons.get(it.icon);
        // A missing res or a failed decode caches nothing, so the decode is attempted again on
        // each call.
        if (b == null && res != null) {
            b = Tga.decode(res.read(it.icon));
            if (b != null) icons.put(it.icon, b);
        }
        return b;
    }

    /** The decoded icon of the currently-{@link #held} item, or {@code null} when nothing is held (or it has no icon). */
    public Bitmap heldIcon() { return held == null ? null : icon(world.item(held)); }

    /**
     * Rounds to the nearest pixel. For example, 46dp at density 2.625 gives 120.75, which becomes
     * 121px.
     */
    private int dp(int v) { return Math.round(v * density); }
}
