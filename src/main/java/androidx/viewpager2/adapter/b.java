/*
 * Funnels the four inherited range callbacks into one a() call and drops their positions, counts
 * and payload; they are final, so a subclass handles these four only through a().
 */
package androidx.viewpager2.adapter;

import unnamed.ItemRangeObserver;

// Every item range change is reported through a().
public abstract class b extends ItemRangeObserver {
   @Override
   public final void b(int positionStart, int itemCount, Object payload) {
      this.a();
   }

   @Override
   public final void c(int positionStart, int itemCount) {
      this.a();
   }

   @Override
   public final void d(int positionStart, int itemCount) {
      this.a();
   }

   @Override
   public final void e(int positionStart, int itemCount) {
      this.a();
   }
}
