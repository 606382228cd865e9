package com.ixnoria.user.content;

import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ixnoria.SdkTestBase;
import com.ixnoria.user.callback.ALPlaceEventListener;
import com.ixnoria.user.content.data.ALEvents;
import com.ixnoria.user.content.data.Place;
import com.ixnoria.user.content.data.PlaceCategory;
import com.ixnoria.user.content.data.UserStay;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/**
 * The signed-in user has one stay on the server, at the office of the stand-in's places.csv.
 */
public class PlaceManagerTest extends SdkTestBase {
    private static final long HOUR = 3600;
    private ALPlaceManager places;
    private final Events events = new Events();
    private long now;

    @Before
    public void recordAStayAtTheOffice() throws Exception {
        register();
        places = ixnoria.getPlaceManager();
        now = System.currentTimeMillis() / 1000;
        recordRows(3, 37790000, -122400000);
        ixnoria.flush();
        await(() -> storedRows() == 0);
    }

    private List<UserStay> staysNearTheOffice() throws InterruptedException {
        places.searchUserStays(37.79, -122.40, 100, now - HOUR, now + HOUR, false, 10, events);
        return (List<UserStay>) events.expect(ALEvents.USERSTAYS_QUERY_CALLBACK);
    }

    @Test
    public void searchPlaces() throws Exception {
        places.searchPlaces(now - HOUR, now + HOUR, "office", 1, 5, events);
        List<Place> found = (List<Place>) events.expect(ALEvents.PLACES_QUERY_CALLBACK);
        assertEquals(1, found.size());
        assertEquals(3, found.get(0).getId());
        assertEquals("Main Street Office", found.get(0).getName());
    }

    @Test
    public void getUserStaysOfAPlace() throws Exception {
        places.getUserStays(3L, events);
        List<UserStay> stays = (List<UserStay>) events.expect(ALEvents.USERSTATS_OF_A_PLACE_CALLBACK);
        assertEquals(1, stays.size());
        assertEquals(3, stays.get(0).getSelectedPlace().getId());
        assertTrue(Math.abs(stays.get(0).getStartTime() - now) < 60);
    }

    @Test
    public void searchUserStays() throws Exception {
        List<UserStay> stays = staysNearTheOffice();
        assertEquals(1, stays.size());
        assertEquals(37790010, stays.get(0).getCentroidLatE6());
        assertEquals(-122400000, stays.get(0).getCentroidLngE6());
    }

    @Test
    public void getCandidatesNearestFirst() throws Exception {
        places.getCandidates(staysNearTheOffice().get(0), events);
        List<Place> candidates = (List<Place>) events.expect(ALEvents.USERSTAY_CANDIDATES_CALLBACK);
        assertEquals(2, candidates.size());
        assertEquals("Main Street Office", candidates.get(0).getName());
        assertEquals("Corner Cafe", candidates.get(1).getName());
    }

    @Test
    public void correctUserStayWithPOI() throws Exception {
        long stayId = staysNearTheOffice().get(0).getId();
        places.correctUserStayWithPOI(stayId, 4, events);
        UserStay corrected = (UserStay) events.expect(ALEvents.CORRECT_USERSTAY_WITH_POI_CALLBACK);
        assertEquals(stayId, corrected.getId());
        assertEquals("Corner Cafe", corrected.getSelectedPlace().getName());
        assertEquals("Corner Cafe", staysNearTheOffice().get(0).getSelectedPlace().getName());
    }

    @Test
    public void correctUserStayWithUserInput() throws Exception {
        long stayId = staysNearTheOffice().get(0).getId();
        places.correctUserStayWithUserInput((int) stayId, "My Desk", "1 Main St", null, 37.7901, -122.40, events);
        UserStay corrected = (UserStay) events.expect(ALEvents.CORRECT_USERSTAY_WITH_USER_INPUT_CALLBACK);
        assertEquals("My Desk", corrected.getSelectedPlace().getName());
        assertEquals(String.valueOf(PlaceCategory.GENERIC.ordinal()), corrected.getSelectedPlace().getCategory());
    }

    @Test
    public void deleteUserStay() throws Exception {
        places.deleteUserStay(staysNearTheOffice().get(0).getId(), events);
        assertNull(events.expect(ALEvents.DELETE_USERSTAY_CALLBACK));
        assertEquals(0, staysNearTheOffice().size());
    }

    @Test
    public void argumentsAreCheckedBeforeAnyRequest() {
        assertThrows(InvalidParameterException.class, () -> places.getUserStays((Place) null, events));
        assertThrows(InvalidParameterException.class, () -> places.getUserStays(-1L, events));
        assertThrows(InvalidParameterException.class,
                () -> places.searchUserStays(90.5, 0, 100, 0, now, false, 10, events));
        assertThrows(InvalidParameterException.class,
                () -> places.searchUserStays(37.79, -180.5, 100, 0, now, false, 10, events));
        assertThrows(InvalidParameterException.class,
                () -> places.searchUserStays(37.79, -122.40, 0, 0, now, false, 10, events));
        assertThrows(InvalidParameterException.class, () -> places.getCandidates((UserStay) null, events));
        assertThrows(InvalidParameterException.class, () -> places.getCandidates(-1L, events));
        assertThrows(InvalidParameterException.class, () -> places.correctUserStayWithPOI(1L, -1, events));
        assertThrows(InvalidParameterException.class, () -> places.correctUserStayWithPOI(-1L, 1, events));
        assertThrows(InvalidParameterException.class,
                () -> places.correctUserStayWithUserInput(1, " ", "1 Main St", null, 37.79, -122.40, events));
        assertThrows(InvalidParameterException.class,
                () -> places.correctUserStayWithUserInput(1, "Desk", null, null, 37.79, -122.40, events));
        assertThrows(InvalidParameterException.class,
                () -> places.correctUserStayWithUserInput(1, "Desk", "1 Main St", null, Double.NaN, -122.40, events));
        assertThrows(InvalidParameterException.class, () -> places.deleteUserStay(-1L, events));
        assertTrue(events.received.isEmpty());
    }

    @Test
    public void polledStayWithoutAPlaceBecomesTheBaselineAndTheNextPlaceIsReported() throws Exception {
        final List<Long> changed = new ArrayList<>();
        places.registerPlaceEventListener(new ALPlaceEventListener() {
            public void onArrival(double lat, double lng) {
            }

            public void onDeparture(double lat, double lng) {
            }

            public void onUserStayChanged(UserStay stay) {
                changed.add(stay.getId());
            }
        }, ".*Office", "office");
        UserStaysPollHandler poll = new UserStaysPollHandler(places);
        String office = ",\"selectedPlace\":{\"id\":3,\"name\":\"Main Street Office\",\"category\":\"office\"}";
        String stay = "{\"userstays\":[{\"id\":%d,\"startTime\":%d,\"centroidLatE6\":37790000,\"centroidLngE6\":-122400000%s}]}";

        poll.onJsonResponse(new JSONObject(String.format(stay, 1, now - 7200, office)));
        poll.onJsonResponse(new JSONObject(String.format(stay, 2, now - 3600, "")));
        assertEquals(2, places.getLastKnownStay().getId());
        poll.onJsonResponse(new JSONObject(String.format(stay, 3, now, office)));

        assertEquals(List.of(1L, 3L), changed);
    }

    @Test(timeout = 120000)
    public void placeEventIsConfirmedByThePollOneMinuteLater() throws Exception {
        final BlockingQueue<UserStay> changed = new ArrayBlockingQueue<>(5);
        places.registerPlaceEventListener(new ALPlaceEventListener() {
            public void onArrival(double lat, double lng) {
            }

            public void onDeparture(double lat, double lng) {
            }

            public void onUserStayChanged(UserStay stay) {
                changed.add(stay);
            }
        }, ".*Office", "office");
        createCoreService();
        deliver(fix(GPS_PROVIDER, 37.79, -122.40, 8f, 0f));

        UserStay stay = changed.poll(75, TimeUnit.SECONDS);
        assertNotNull(stay);
        assertEquals(3, stay.getSelectedPlace().getId());
        // The stay becomes the baseline for the next poll once the listener has heard it.
        await(() -> places.getLastKnownStay() != null);
        assertEquals(stay.getId(), places.getLastKnownStay().getId());
    }
}
