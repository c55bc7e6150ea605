package com.talrivex.xcodedevelopers.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

/**
 * Picks the message template lists for the current UI language: FA -> the
 * Persian lists, anything else -> the English lists. It does not merge or
 * edit template content.
 */
public final class TemplatePicker
{
    private TemplatePicker()
    {
    }

    /**
     * Returns one ordered template list: the first set followed by the second
     * set, each sorted short-to-long.
     *
     * @param eEnglish the English first set
     * @param eEnglishRightToLeft the Persian first set, used when the language is {@code "fa"}
     * @param panicEnglish the English second set
     * @param panicRightToLeft the Persian second set, used when the language is {@code "fa"}
     * @param languageCode the short locale code of the resolved language
     * @return a fresh, ordered, independent list
     */
    public static List<String> orderedForLocale(final List<String> eEnglish
                                            , final List<String> eEnglishRightToLeft
                                            , final List<String> panicEnglish
                                            , final List<String> panicRightToLeft
                                            , final String languageCode
    )
    {
        // Only "fa", in any case, picks the Persian lists. A null or any other code picks English.
        final boolean eIsRightToLeft = "fa".equalsIgnoreCase(languageCode);

        final List<String> eFirst;
        // A null Persian list falls back to the English list even for "fa". Both null gives an
        // empty set.
        if (eIsRightToLeft && eEnglishRightToLeft != null)
        {
            eFirst = eEnglishRightToLeft;
        } else if (eEnglish != null)
        {
            eFirst = eEnglish;
        } else
        {
            eFirst = new ArrayList<>();
        }
        
        // Copy before sorting so the caller's list is never mutated.
        final List<String> eSorted = new ArrayList<>(eFirst);
        
        final List<String> eSecond;
        if (eIsRightToLeft && panicRightToLeft != null)
        {
            eSecond = panicRightToLeft;
        } else if (panicEnglish != null)
        {
            eSecond = panicEnglish;
        } else
        {
            eSecond = new ArrayList<>();
        }
        
        // Copy before sorting so the caller's list is never mutated.
        final List<String> eSortedPanic = new ArrayList<>(eSecond);
        
        // Short-to-long ordering within each set.
        final Comparator<String> stringLengthComparator =
                new Comparator<String>()
                {
                    @Override
                    public int compare(String o1, String o2)
                    {
                        return Integer.compare(o1.length(), o2.length());
                    }
                };
        Collections.sort(eSorted, stringLengthComparator);
        Collections.sort(eSortedPanic, stringLengthComparator);
        
        // Sized exactly for both sets, e.g. 3 first plus 4 second templates give capacity 7. The
        // first set always comes before the second.
        final int eTotalSize = eSorted.size() + eSortedPanic.size();
        final List<String> maxSlots = new ArrayList<>(eTotalSize);
        maxSlots.addAll(eSorted);
        maxSlots.addAll(eSortedPanic);
        return maxSlots;
    }

    /**
     * Returns {@code "fa"} when the first app locale is Persian and
     * {@code "en"} for any other app locale. On API 33+ the platform app
     * locales are read, below that the stored app locales. When no app locale
     * is set (or reading fails) {@link Locale#getDefault()} decides.
     */
    public static String resolveLanguage()
    {
        // Any Throwable while reading app locales lands on the default-locale check below.
        try
        {
            // Platform app locales exist from API 33. Older versions use the stored list.
            final LocaleListCompat localeList = AppCompatDelegate.getApplicationLocales();
            // An empty list or a null first entry falls through to the device default. Only the
            // first locale is checked, so "fa" in second place still gives "en".
            if (localeList != null && !localeList.isEmpty())
            {
                final Locale l = localeList.get(0);
                if (l != null && "fa".equalsIgnoreCase(l.getLanguage()))
                {
                    return "fa";
                }
                if (l != null)
                {
                    return "en";
                }
            }
        } catch (final Throwable t)
        {
            // fall back to the default locale below
        }
        return "fa".equalsIgnoreCase(Locale.getDefault().getLanguage()) ? "fa" : "en";
    }
}
