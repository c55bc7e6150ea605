package com.talrivex.xcodedevelopers;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import java.util.Locale;
import java.util.WeakHashMap;

import unnamed.InsetsListener;
import unnamed.LocaleStoreKey;
import unnamed.WindowCompatHelper;
import unnamed.Insets;
import unnamed.ViewCompat;
import unnamed.WindowInsetsCompat;
import unnamed.AppCompatActivity;
import unnamed.ViewTags;
import unnamed.LocaleSetter;
import unnamed.LocaleListCompat;
import unnamed.LocaleList;
import unnamed.AppLocalesManager;

public class BaseActivity extends AppCompatActivity {
   // Pads the content view by the window insets and consumes them.
   private static WindowInsetsCompat applyPadding(View view, WindowInsetsCompat windowInsets) {
      Insets insets = windowInsets.impl.getInsets(527);
      view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
      // Consuming the insets stops the same insets from reaching child views, so the padding is
      // not added twice.
      return WindowInsetsCompat.CONSUMED;
   }

   public static WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat windowInsets) {
      return applyPadding(view, windowInsets);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Content now draws behind the system bars. The listener's padding is what keeps it clear of
      // them.
      WindowCompatHelper.setDecorFitsSystemWindows(this.getWindow(), false);
      View content = this.findViewById(16908290);
      // If the view is not found, no listener is set and no padding is applied.
      if(content != null) {
         InsetsListener listener = new InsetsListener(5);
         WeakHashMap viewMap = ViewTags.viewMap;
         ViewCompat.setOnApplyWindowInsetsListener(content, listener);
      }

   }

   public void updateLocale(Locale locale) {
      // Only the language survives: a locale of en-GB is applied as en.
      LocaleListCompat locales = LocaleListCompat.forLanguageTags(locale.getLanguage());
      LocaleStoreKey storeKey = AppLocalesManager.storeKey;
      locales.getClass();
      if(Build.VERSION.SDK_INT >= 33) {
         Object localeManager = AppLocalesManager.getLocaleManager();
         // If the locale manager is null, nothing is applied.
         if(localeManager != null) {
            LocaleSetter.setApplicationLocales(LocaleList.forLanguageTags(locales.impl.toLanguageTags()), localeManager);
            return;
         }
      } else {
         LocaleListCompat requestedLocales = AppLocalesManager.requestedLocales;
         // A list equal to the stored request is neither written nor reapplied.
         if(!locales.equals(requestedLocales)) {
            synchronized(AppLocalesManager.localesLock) {
               AppLocalesManager.requestedLocales = locales;
               AppLocalesManager.applyRequestedLocales();
               return;
            }
         }
      }

   }
}
