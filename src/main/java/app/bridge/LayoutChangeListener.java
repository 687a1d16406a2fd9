/*
 * Routes a layout change to one of three behaviours chosen by kind, casting target to match. Kind
 * 0 refits an HdrSession's video without animation. Kind 1 moves a showing popup when the view's
 * size changes. Any other kind works out whether a player layout must go compact and posts
 * follow-up work to the view. The constructor's kind and target must belong together, or the cast
 * in onLayoutChange throws ClassCastException.
 */
package app.bridge;

import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import r1.B_2;
import r1.w_2;
import r1.x_2;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    /**
     * Picks the branch in onLayoutChange and decides which type target is cast to; both are fixed
     * at construction.
     */
    public final int kind;
    public final Object target;

    public LayoutChangeListener(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override // android.view.View.OnLayoutChangeListener
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        switch (this.kind) {
            // Passes false, the flag the fit command derives from its animate argument, so a
            // layout-driven refit is not animated.
            case 0:
                ((HdrSession) this.target).fitVideo(false);
                return;
            case 1:
                w_2 anchoredPopup = (w_2) this.target;
                int margin = anchoredPopup.C;
                PopupWindow popupWindow = anchoredPopup.B;
                // Only a change in width or height counts; a pure move, such as the same 300x200
                // box shifted 10 px, does nothing.
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                    if (popupWindow.isShowing()) {
                        anchoredPopup.u();
                        // The x offset is anchoredPopup width minus popup width minus margin, so
                        // with 400, 150 and 8 it is 242 px. The y offset, minus popup height minus
                        // margin, puts the popup's bottom margin above the anchor's bottom instead
                        // of below it. The -1 values keep the current size.
                        popupWindow.update(view, anchoredPopup.getWidth() - popupWindow.getWidth() - margin, (-popupWindow.getHeight()) - margin, -1, -1);
                        return;
                    }
                    return;
                }
                return;
            default:
                B_2 playerLayout = (B_2) this.target;
                View parent = playerLayout.a;
                // Inner size of the parent view, with its padding taken off on each side.
                int availableWidth = (parent.getWidth() - parent.getPaddingLeft()) - parent.getPaddingRight();
                int availableHeight = (parent.getHeight() - parent.getPaddingBottom()) - parent.getPaddingTop();
                View centerView = playerLayout.d;
                // Width reported by B_2.c less the center view's horizontal padding; a null center
                // view contributes no padding.
                int centerWidth = B_2.c(centerView) - (centerView == null ? 0 : centerView.getPaddingLeft() + centerView.getPaddingRight());
                int height = centerView == null ? 0 : centerView.getHeight();
                ViewGroup.LayoutParams centerParams = centerView != null ? centerView.getLayoutParams() : null;
                // Center height is its height plus vertical margins minus vertical padding, or 0
                // when there is no center view.
                int centerHeight = (height + ((centerParams instanceof ViewGroup.MarginLayoutParams) ? ((ViewGroup.MarginLayoutParams) centerParams).bottomMargin + ((ViewGroup.MarginLayoutParams) centerParams).topMargin : 0)) - (centerView == null ? 0 : centerView.getPaddingBottom() + centerView.getPaddingTop());
                View startView = playerLayout.j;
                View endView = playerLayout.l;
                View edgeView = playerLayout.e;
                // Edge height includes its top and bottom margins when its layout params carry
                // them; the check below counts it twice.
                int edgeHeight = edgeView == null ? 0 : edgeView.getHeight();
                ViewGroup.LayoutParams edgeParams = edgeView != null ? edgeView.getLayoutParams() : null;
                if (edgeParams instanceof ViewGroup.MarginLayoutParams) {
                    edgeHeight += ((ViewGroup.MarginLayoutParams) edgeParams).topMargin + ((ViewGroup.MarginLayoutParams) edgeParams).bottomMargin;
                }
                // Compact when either the width or the height does not fit.
                boolean compact = !(availableWidth > Math.max(centerWidth, B_2.c(startView) + B_2.c(endView)) && availableHeight > edgeHeight * 2 + centerHeight);
                // Posting only when the flag flips avoids queuing work on every layout pass; the
                // post also runs it after the current layout finishes.
                if (playerLayout.B != compact) {
                    playerLayout.B = compact;
                    view.post(new x_2(playerLayout, 1));
                }
                // Reads the flag as just updated above, so a width change that switched the layout
                // to compact posts nothing here.
                if (right - left != oldRight - oldLeft && !playerLayout.B) {
                    view.post(new x_2(playerLayout, 2));
                    return;
                }
                return;
        }
    }
}
