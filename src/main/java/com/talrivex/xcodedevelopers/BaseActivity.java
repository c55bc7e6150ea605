package com.talrivex.xcodedevelopers;

import android.os.Bundle;
import android.view.View;

import java.util.Locale;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.graphics.Insets;
import androidx.core.os.LocaleListCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

public class BaseActivity extends AppCompatActivity {
   // Pads the content view by the window insets and consumes them.
   private static WindowInsetsCompat applyPadding(View view, WindowInsetsCompat windowInsets) {
      Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime());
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
      WindowCompat.setDecorFitsSystemWindows(this.getWindow(), false);
      View content = this.findViewById(16908290);
      // If the view is not found, no listener is set and no padding is applied.
      if(content != null) {
         ViewCompat.setOnApplyWindowInsetsListener(content, BaseActivity::applyWindowInsets);
      }

   }

   public void updateLocale(Locale locale) {
      // Only the language survives: a locale of en-GB is applied as en.
      LocaleListCompat locales = LocaleListCompat.forLanguageTags(locale.getLanguage());
      // API 33+: if the locale manager is null, nothing is applied. Below: a list equal to the
      // stored request is neither written nor reapplied.
      AppCompatDelegate.setApplicationLocales(locales);
   }
}
