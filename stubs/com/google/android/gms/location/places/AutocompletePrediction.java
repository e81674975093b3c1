// Stand-in for the Play services Places SDK's AutocompletePrediction: the real client library only
// talks to the Play services app on a device. One web-service prediction; a non-null style is
// applied to the parts of the primary text that matched the query.
package com.google.android.gms.location.places;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

public final class AutocompletePrediction {
    private final String placeId;
    private final String primaryText;
    private final int[] primaryMatches;
    private final String secondaryText;

    /** primaryMatches holds offset/length pairs into primaryText. */
    AutocompletePrediction(String placeId, String primaryText, int[] primaryMatches, String secondaryText) {
        this.placeId = placeId;
        this.primaryText = primaryText;
        this.primaryMatches = primaryMatches;
        this.secondaryText = secondaryText;
    }

    public String getPlaceId() {
        return placeId;
    }

    public CharSequence getPrimaryText(CharacterStyle matchStyle) {
        if (matchStyle == null || primaryMatches.length == 0) {
            return primaryText;
        }
        SpannableString spannable = new SpannableString(primaryText);
        for (int i = 0; i + 1 < primaryMatches.length; i += 2) {
            int start = Math.max(0, Math.min(primaryText.length(), primaryMatches[i]));
            int end = Math.max(start, Math.min(primaryText.length(), primaryMatches[i] + primaryMatches[i + 1]));
            spannable.setSpan(CharacterStyle.wrap(matchStyle), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    public CharSequence getSecondaryText(CharacterStyle matchStyle) {
        return secondaryText;
    }

    @Override
    public String toString() {
        return "AutocompletePrediction{placeId=" + placeId + ", primary=" + primaryText + ", secondary=" + secondaryText + "}";
    }
}
