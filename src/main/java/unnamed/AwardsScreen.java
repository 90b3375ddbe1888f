/*
 * Lists the 19 awards and scrolls them eight rows at a time, by keys or by dragging. show fills
 * each award's text, icon and badges from the progress tier counts, then applies the kept scroll
 * position again, so the list stays where it was between visits.
 */
package unnamed;

public final class AwardsScreen extends Screen2 {
   private static final int ROWS = 8;
   private static final int ROW_HEIGHT = 64;
   private int top;
   private int pressY;

   public AwardsScreen(Game game) {
      super(game);
   }

   // each award: its icon once earned, the badge of tier 2 or 3, and the text of the tier reached (else of tier 1)
   public final void show() {
      int[] tiers = super.view.context.progress.itemCounts;
      for (int i = 0; i < 19; i++) {
         String name = "award_" + i;
         int tier = tiers[i];
         Widget text = (Widget)super.widgets.get(name + "_tier");
         // Text id is 60 + 4i plus the tier, at least 1; award 18 uses 298 instead. Example: award
         // 2 at tier 0 gets 60 + 8 + 1 = 69.
         text.text = SaveIterator.getText(text.textId = (i == 18 ? 298 : 60 + (i << 2)) + Math.max(tier, 1));
         text.refresh();
         ((Widget)super.widgets.get(name + "_icon")).visible = tier > 0;
         ((Widget)super.widgets.get(name + "_badge_2")).visible = tier == 2;
         ((Widget)super.widgets.get(name + "_badge_3")).visible = tier == 3;
      }
      this.scrollTo(this.top);
      super.show();
   }

   private void scrollTo(int row) {
      // Clamped to 0..11 so the last page still fills eight rows; asking for row 15 gives 11.
      this.top = Math.max(0, Math.min(19 - ROWS, row));
      for (int i = 0; i < 19; i++) {
         Widget award = (Widget)super.widgets.get("award_" + i);
         award.y = (short)((i - this.top) * ROW_HEIGHT);
         award.visible = i >= this.top && i < this.top + ROWS;
      }
   }

   public final boolean handleKey(KeyEvent event) {
      if (event.action == 1) {
         switch (event.keyCode) {
            case 1:
            case 512:
               this.scrollTo(this.top - 1);
               return true;
            case 2:
            case 32768:
               this.scrollTo(this.top + 1);
               return true;
         }
      }
      return super.handleKey(event);
   }

   // dragging moves the list a row for each row height
   public final boolean handlePointer(PointerEvent event) {
      if (event.kind == 0) {
         this.pressY = event.y;
      } else if (event.kind == 1) {
         // Division truncates, so a drag of 100 pixels up scrolls one row and keeps the other 36
         // pixels in pressY for the next drag event.
         int rows = (this.pressY - event.y) / ROW_HEIGHT;
         this.scrollTo(this.top + rows);
         this.pressY -= rows * ROW_HEIGHT;
      }
      return super.handlePointer(event);
   }
}
