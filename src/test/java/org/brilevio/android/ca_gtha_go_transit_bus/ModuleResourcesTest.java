/*
 * Checks under Robolectric that the module's R fields, app label and icon, raw GTFS CSV files and
 * string and array settings agree with each other. Every test reads from the same application
 * Context. Raw files pass through read, which splits each line on commas, and byId, which keys
 * rows by their first column. The GTFS test cross-checks routes, trips, stops, service dates and
 * per-stop schedule files, so the trip-stop pairs must be gathered before the schedule files are
 * checked.
 */
package org.brilevio.android.ca_gtha_go_transit_bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModuleResourcesTest {

    /**
     * The rest of a matching raw resource name is the stop id, e.g. current_gtfs_schedule_stop_123
     * gives stop "123".
     */
    private static final String SCHEDULE_STOP = "current_gtfs_schedule_stop_";

    private final Context context = RuntimeEnvironment.getApplication();
    private final Resources res = context.getResources();

    @Test
    public void everyFieldOfRIsItsOwnResource() throws IllegalAccessException {
        // Each nested R class must hold only fields whose id resolves back to that class's type
        // and that field's name.
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                // R fields are static, so no instance is needed.
                int id = field.getInt(null);
                assertEquals(field.getName(), type.getSimpleName(), res.getResourceTypeName(id));
                assertEquals(field.getName(), res.getResourceEntryName(id));
            }
        }
    }

    @Test
    public void applicationHasNameAndIcon() {
        ApplicationInfo info = context.getApplicationInfo();
        assertEquals(R.string.app_name, info.labelRes);
        assertEquals("GO Transit Bus", info.loadLabel(context.getPackageManager()).toString());
        assertEquals(R.mipmap.module_app_icon, info.icon);
    }

    @Test
    public void gtfsDataKeepsItsRules() throws IOException, IllegalAccessException {
        Map<String, String[]> routes = byId(R.raw.current_gtfs_rts_routes);
        Map<String, String[]> trips = byId(R.raw.current_gtfs_rts_trips);
        Map<String, String[]> stops = byId(R.raw.current_gtfs_rts_stops);
        Set<String> services = byId(R.raw.current_gtfs_schedule_service_dates).keySet();
        // Holds "trip,stop" keys so each schedule row can test both ids with one lookup.
        Set<String> tripStops = new HashSet<>();
        for (String[] tripStop : read(R.raw.current_gtfs_rts_trip_stops)) {
            // Column 0 is a trip id and column 1 a stop id.
            assertTrue(Arrays.toString(tripStop), trips.containsKey(tripStop[0]) && stops.containsKey(tripStop[1]));
            tripStops.add(tripStop[0] + "," + tripStop[1]);
        }
        for (String[] trip : trips.values()) {
            // Column 1 must be a known route id and column 2 a known service id.
            assertTrue(trip[0], routes.containsKey(trip[1]) && services.contains(trip[2]));
        }
        for (String[] stop : stops.values()) {
            // Columns 3 and 4 must fall inside the lat and lng bounds.
            assertTrue(stop[0], inArea(Double.parseDouble(stop[3]), R.string.current_gtfs_rts_area_min_lat,
                    R.string.current_gtfs_rts_area_max_lat));
            assertTrue(stop[0], inArea(Double.parseDouble(stop[4]), R.string.current_gtfs_rts_area_min_lng,
                    R.string.current_gtfs_rts_area_max_lng));
        }
        Set<String> scheduled = new HashSet<>();
        // These start at the extremes so that the first parsed time replaces them.
        int first = Integer.MAX_VALUE;
        int last = Integer.MIN_VALUE;
        for (Field field : R.raw.class.getFields()) {
            if (!field.getName().startsWith(SCHEDULE_STOP)) {
                continue;
            }
            String stopId = field.getName().substring(SCHEDULE_STOP.length());
            assertTrue(stopId, stops.containsKey(stopId));
            scheduled.add(stopId);
            // Times within one schedule file must not decrease, but equal times pass.
            int previous = Integer.MIN_VALUE;
            for (String[] departure : read(field.getInt(null))) {
                assertTrue(stopId, services.contains(departure[0]) && tripStops.contains(departure[1] + "," + stopId));
                int time = Integer.parseInt(departure[2]);
                assertTrue(stopId, time >= previous);
                previous = time;
                first = Math.min(first, time);
                last = Math.max(last, time);
            }
        }
        // Together with the check above, every stop has exactly one schedule file and every
        // schedule file has a stop.
        assertEquals(stops.keySet(), scheduled);
        assertEquals(res.getInteger(R.integer.current_gtfs_rts_first_departure_in_sec), first);
        assertEquals(res.getInteger(R.integer.current_gtfs_rts_last_departure_in_sec), last);
    }

    @Test
    public void settingsHold() throws IllegalAccessException {
        // An invalid pattern throws PatternSyntaxException, which fails the test.
        Pattern.compile(res.getString(R.string.gtfs_rts_route_id_cleanup_regex));
        Pattern.compile(res.getString(R.string.gtfs_real_time_agency_time_regex));
        Pattern.compile(res.getString(R.string.gtfs_real_time_agency_bold_words));
        List<String> zones = Arrays.asList(TimeZone.getAvailableIDs());
        assertTrue(zones.contains(res.getString(R.string.gtfs_rts_timezone)));
        assertTrue(zones.contains(res.getString(R.string.gtfs_real_time_agency_time_zone)));
        Map<String, Integer> lengths = new HashMap<>();
        for (Field field : R.array.class.getFields()) {
            // Arrays are grouped by the text before the first underscore, and arrays in the gtfs
            // group are skipped.
            String source = field.getName().split("_")[0];
            if (source.equals("gtfs")) {
                continue;
            }
            int length = res.obtainTypedArray(field.getInt(null)).length();
            assertTrue(field.getName(), length > 0);
            // computeIfAbsent keeps the first length seen for a group, so lengths 4 then 5 in one
            // group fail.
            assertEquals(field.getName(), lengths.computeIfAbsent(source, s -> length), (Integer) length);
        }
        // Exactly three non-gtfs groups must exist.
        assertEquals(3, lengths.size());
    }

    private boolean inArea(double value, int minId, int maxId) {
        // Both bounds are inclusive.
        return Double.parseDouble(res.getString(minId)) <= value && value <= Double.parseDouble(res.getString(maxId));
    }

    private Map<String, String[]> byId(int rawId) throws IOException {
        // When first columns repeat, the first row is kept instead of throwing.
        return read(rawId).stream().collect(Collectors.toMap(row -> row[0], row -> row, (a, b) -> a));
    }

    private List<String[]> read(int rawId) throws IOException {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(res.openRawResource(rawId), StandardCharsets.UTF_8))) {
            // No header line is skipped and quotes are not handled; split drops trailing empty
            // fields, and all rows are collected before the reader closes.
            return reader.lines().map(line -> line.split(",")).collect(Collectors.toList());
        }
    }
}
