/*
 * Drives the maximum lifecycle of the fragments held by the FragmentStateAdapter in f, using the
 * ViewPager2 in d. The static a() returns a RecyclerView's parent as a ViewPager2. b(force) reads
 * d's scroll state and current item, records the current item's id in e, and runs one transaction
 * that caps the other added fragments and lets the current one reach RESUMED. d must be set before
 * b runs, since b reads it without a null check.
 */
package androidx.viewpager2.adapter;

import android.view.ViewParent;

import androidx.fragment.app.BackStackRecord;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import unnamed.LifecycleEventObserver;
import unnamed.MapHelper;
import unnamed.FragmentEventDispatcher;
import unnamed.Logger;
import unnamed.OnPageChangeCallback;
import unnamed.AdapterDataObserverListener;
import unnamed.Preconditions;
import unnamed.LifecycleState;

public final class c {
   public final FragmentStateAdapter f;
   public AdapterDataObserverListener a;
   public LifecycleEventObserver c;
   public OnPageChangeCallback b;
   /**
    * Id of the item whose fragment was last allowed to resume; it starts at -1, so an item whose
    * id is -1 is skipped unless force is true.
    */
   public long e = -1L;
   public ViewPager2 d;

   public c(FragmentStateAdapter adapter) {
      this.f = adapter;
   }

   /**
    * Any parent that is not a ViewPager2, null included, is passed to Preconditions.failWithValue
    * with the message prefix; null is returned if that call returns.
    */
   public static ViewPager2 a(RecyclerView recyclerView) {
      ViewParent parent = recyclerView.getParent();
      if(parent instanceof ViewPager2) {
         return (ViewPager2)parent;
      } else {
         Preconditions.failWithValue(parent, "Expected ViewPager2 instance. Got: ");
         return null;
      }
   }

   // Caps every added fragment at STARTED except the current item's one, which is resumed.
   public final void b(boolean force) {
      FragmentStateAdapter adapter = this.f;
      // Does nothing while the adapter delays fragment transactions or d's scroll state is not 0,
      // the idle state, so lifecycles change only after scrolling has settled.
      if(!adapter.shouldDelayFragmentTransactions() && this.d.getScrollState() == 0) {
         if(adapter.mFragments.j() == 0) {
            return;
         }

         if(adapter.getItemCount() != 0) {
            int currentItem = this.d.getCurrentItem();
            // Guards against a stale current item: with 3 items and current item 5, no id is read.
            if(currentItem < adapter.getItemCount()) {
               long itemId = adapter.getItemId(currentItem);
               // If e is 7 and the current id is also 7, nothing runs unless force is true.
               if(itemId != this.e || force) {
                  Fragment currentFragment = (Fragment)adapter.mFragments.d(itemId);
                  // e changes only when the current fragment is non-null and added; otherwise e
                  // keeps its old value and a later call tries again.
                  if(currentFragment != null && currentFragment.isAdded()) {
                     this.e = itemId;
                     FragmentManager fragmentManager = adapter.mFragmentManager;
                     fragmentManager.getClass();
                     BackStackRecord transaction = new BackStackRecord(fragmentManager);
                     ArrayList dispatchedEvents = new ArrayList<>();
                     Fragment resumedFragment = null;

                     // The current fragment's RESUMED op is deferred until after this loop, so it
                     // is the last op in the transaction.
                     for(int position = 0; position < adapter.mFragments.j(); ++position) {
                        long key = adapter.mFragments.g(position);
                        Fragment fragment = (Fragment)adapter.mFragments.k(position);
                        if(fragment.isAdded()) {
                           if(key != this.e) {
                              transaction.setMaxLifecycle(fragment, LifecycleState.STARTED);
                              FragmentEventDispatcher dispatcher = adapter.mFragmentEventDispatcher;
                              dispatcher.getClass();
                              ArrayList events = new ArrayList<>();
                              Iterator iterator = dispatcher.callbacks.iterator();
                              // No registered callback is expected here.
                              if(iterator.hasNext()) {
                                 throw MapHelper.unexpectedItem(iterator);
                              }

                              dispatchedEvents.add(events);
                           } else {
                              resumedFragment = fragment;
                           }

                           // Only the fragment whose key equals e keeps its menu visible.
                           fragment.setMenuVisibility(key == this.e);
                        }
                     }

                     if(resumedFragment != null) {
                        transaction.setMaxLifecycle(resumedFragment, LifecycleState.RESUMED);
                        FragmentEventDispatcher dispatcher = adapter.mFragmentEventDispatcher;
                        dispatcher.getClass();
                        ArrayList events = new ArrayList<>();
                        Iterator iterator = dispatcher.callbacks.iterator();
                        if(iterator.hasNext()) {
                           throw MapHelper.unexpectedItem(iterator);
                        }

                        dispatchedEvents.add(events);
                     }

                     if(!transaction.mOps.isEmpty()) {
                        if(!transaction.mAddToBackStack) {
                           transaction.mManager.execSingleAction(transaction, false);
                           // Event lists are dispatched only after the transaction runs, in
                           // reverse order of collection, so the current fragment's list, added
                           // last, goes first.
                           Collections.reverse(dispatchedEvents);
                           int size = dispatchedEvents.size();

                           for(int index = 0; index < size; ++index) {
                              List events = (List)dispatchedEvents.get(index);
                              adapter.mFragmentEventDispatcher.getClass();
                              FragmentEventDispatcher.dispatchEvents(events);
                           }
                        } else {
                           // In this case the ops are logged as an error and not executed.
                           Logger.error("This transaction is already being added to the back stack");
                        }
                     }
                  }
               }
            }
         }
      }
   }
}
