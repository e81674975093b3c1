// Stand-in for the Play services Places SDK's AutocompleteFilter: the real client library only
// talks to the Play services app on a device. The country becomes a components=country:XX filter
// on the web autocomplete request.
package com.google.android.gms.location.places;

public final class AutocompleteFilter {
    final int typeFilter;
    final String country;

    private AutocompleteFilter(int typeFilter, String country) {
        this.typeFilter = typeFilter;
        this.country = country;
    }

    public static final class Builder {
        private int typeFilter;
        private String country;

        public Builder setTypeFilter(int typeFilter) {
            this.typeFilter = typeFilter;
            return this;
        }

        public Builder setCountry(String country) {
            this.country = country;
            return this;
        }

        public AutocompleteFilter build() {
            return new AutocompleteFilter(typeFilter, country);
        }
    }
}
