// Stand-in for the Play services Places SDK's GeoDataApi: the real client library only talks to the
// Play services app on a device (and that Places SDK has been shut down). This one answers from the
// Google Maps web services over HTTP through the served google-maps-services library, at the
// app's one setting for that host (BuildConfig.GOOGLE_MAPS_API_URL) with the app's
// "google_maps_key" string. The work runs off the main thread; an I/O or API error gives a
// non-success status and an empty buffer.
package com.google.android.gms.location.places;

import android.content.Context;
import android.content.res.Resources;

import br.gov.sp.prodam.taxi.passenger.BuildConfig;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.GeoApiContext;
import com.google.maps.PlaceAutocompleteRequest;
import com.google.maps.PlacesApi;
import com.google.maps.errors.ApiException;
import com.google.maps.errors.ZeroResultsException;
import com.google.maps.model.AutocompletePrediction.MatchedSubstring;
import com.google.maps.model.ComponentFilter;
import com.google.maps.model.PlaceDetails;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

public final class GeoDataApi {
    private static final int SUCCESS = 0;
    private static final int NETWORK_ERROR = 7;
    private static final int ERROR = 13;
    private static final int API_NOT_CONNECTED = 17;

    GeoDataApi() {
    }

    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(
            GoogleApiClient client, final String query, final LatLngBounds bounds, final AutocompleteFilter filter) {
        final Context context = client.getContext();
        final boolean usable = client.isConnected() || client.isConnecting();
        return new Pending<>(() -> {
            if (!usable) {
                return new AutocompletePredictionBuffer(new Status(API_NOT_CONNECTED, "API_NOT_CONNECTED"), Collections.emptyList());
            }
            List<AutocompletePrediction> predictions = new ArrayList<>();
            Status status = call(context, web -> {
                PlaceAutocompleteRequest request =
                        PlacesApi.placeAutocomplete(web, query, new PlaceAutocompleteRequest.SessionToken());
                // The bounds become a circle around their centre whose radius reaches the
                // north-east corner, at least 1 m, where the real API takes the rectangle itself
                // as the bias.
                if (bounds != null) {
                    LatLng centre = bounds.getCenter();
                    request.location(new com.google.maps.model.LatLng(centre.latitude, centre.longitude))
                            .radius((int) Math.max(1, Math.round(metres(centre, bounds.northeast))));
                }
                // The type filter is not passed on: the app's value (1005) names none of the web
                // service's autocomplete types.
                if (filter != null && filter.country != null && !filter.country.isEmpty()) {
                    request.components(ComponentFilter.country(filter.country));
                }
                for (com.google.maps.model.AutocompletePrediction p : request.await()) {
                    String primary = p.description;
                    String secondary = "";
                    MatchedSubstring[] matches = p.matchedSubstrings;
                    if (p.structuredFormatting != null && p.structuredFormatting.mainText != null) {
                        primary = p.structuredFormatting.mainText;
                        matches = p.structuredFormatting.mainTextMatchedSubstrings;
                        if (p.structuredFormatting.secondaryText != null) {
                            secondary = p.structuredFormatting.secondaryText;
                        }
                    }
                    int[] ranges = new int[matches == null ? 0 : matches.length * 2];
                    for (int i = 0; i < ranges.length; i += 2) {
                        ranges[i] = matches[i / 2].offset;
                        ranges[i + 1] = matches[i / 2].length;
                    }
                    predictions.add(new AutocompletePrediction(p.placeId, primary == null ? "" : primary, ranges, secondary));
                }
            });
            return new AutocompletePredictionBuffer(status,
                    status.isSuccess() ? predictions : Collections.<AutocompletePrediction>emptyList());
        }, status -> new AutocompletePredictionBuffer(status, Collections.emptyList()));
    }

    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, final String... placeIds) {
        final Context context = client.getContext();
        final boolean usable = client.isConnected() || client.isConnecting();
        return new Pending<>(() -> {
            if (!usable) {
                return new PlaceBuffer(new Status(API_NOT_CONNECTED, "API_NOT_CONNECTED"), Collections.emptyList());
            }
            List<Place> places = new ArrayList<>();
            Status status = call(context, web -> {
                for (String id : placeIds) {
                    PlaceDetails d = PlacesApi.placeDetails(web, id).await();
                    LatLng latLng = d.geometry == null || d.geometry.location == null
                            ? null : new LatLng(d.geometry.location.lat, d.geometry.location.lng);
                    places.add(new Place(d.placeId != null ? d.placeId : id, d.formattedAddress, latLng));
                }
            });
            return new PlaceBuffer(status, status.isSuccess() ? places : Collections.<Place>emptyList());
        }, status -> new PlaceBuffer(status, Collections.emptyList()));
    }

    private interface WebWork {
        void run(GeoApiContext web) throws ApiException, InterruptedException, IOException;
    }

    private static Status call(Context context, WebWork work) {
        GeoApiContext web = null;
        try {
            String base = BuildConfig.GOOGLE_MAPS_API_URL;
            while (base.endsWith("/")) {
                base = base.substring(0, base.length() - 1);
            }
            web = new GeoApiContext.Builder()
                    .apiKey(apiKey(context))
                    .baseUrlOverride(base)
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .retryTimeout(10, TimeUnit.SECONDS)
                    .build();
            work.run(web);
            return new Status(SUCCESS);
        } catch (ZeroResultsException e) {
            return new Status(SUCCESS);
        } catch (IOException e) {
            return new Status(NETWORK_ERROR, "NETWORK_ERROR: " + e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new Status(ERROR, "INTERRUPTED");
        } catch (ApiException | RuntimeException e) {
            return new Status(ERROR, String.valueOf(e));
        } finally {
            if (web != null) {
                web.shutdown();
            }
        }
    }

    /**
     * The real client takes its key from the manifest's meta-data; this one reads the string
     * resource google_maps_key, first under the context's package and then under the package of
     * BuildConfig, and throws when neither has it.
     */
    private static String apiKey(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("google_maps_key", "string", context.getPackageName());
        if (id == 0) {
            String appPackage = BuildConfig.class.getName();
            appPackage = appPackage.substring(0, appPackage.lastIndexOf('.'));
            id = resources.getIdentifier("google_maps_key", "string", appPackage);
        }
        if (id == 0) {
            throw new Resources.NotFoundException("String resource google_maps_key not found");
        }
        return resources.getString(id);
    }

    private static double metres(LatLng a, LatLng b) {
        double dLat = Math.toRadians(b.latitude - a.latitude);
        double dLng = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a.latitude))
                * Math.cos(Math.toRadians(b.latitude)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371008.8 * Math.asin(Math.sqrt(h));
    }

    private static final class Pending<R extends com.google.android.gms.common.api.Result> extends PendingResult<R> {
        Pending(Callable<R> work, Function<Status, R> failed) {
            super(work, failed);
        }
    }
}
