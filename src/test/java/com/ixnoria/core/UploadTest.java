package com.ixnoria.core;

import static org.junit.Assert.assertEquals;

import com.ixnoria.SdkTestBase;
import com.ixnoria.user.content.data.ALEvents;
import com.ixnoria.user.content.data.UserStay;

import java.util.List;

import org.junit.Test;

public class UploadTest extends SdkTestBase {

    @Test
    public void flushUploadsRecordedRowsAndDeletesThemLocally() throws Exception {
        register();
        recordRows(3, 37790000, -122400000);

        ixnoria.flush();
        await(() -> storedRows() == 0);

        // The server made a stay of them at the office nearby.
        Events events = new Events();
        ixnoria.getPlaceManager().getUserStays(3L, events);
        List<UserStay> stays = (List<UserStay>) events.expect(ALEvents.USERSTATS_OF_A_PLACE_CALLBACK);
        assertEquals(1, stays.size());
        assertEquals(37790010, stays.get(0).getCentroidLatE6());
    }

    @Test
    public void aSingleUploadedRowIsDeleted() throws Exception {
        register();
        recordRows(1, 37790000, -122400000);

        ixnoria.flush();
        await(() -> storedRows() == 0);
    }

    @Test
    public void refusedUploadKeepsTheRows() throws Exception {
        register();
        recordRows(2, 37790000, -122400000);
        ixnoria.getCredential().token = "not-the-token";
        StateFlags.realTime.set(true);

        ixnoria.flush();
        // realTime is cleared once the server has answered.
        await(() -> !StateFlags.realTime.get());
        assertEquals(2, storedRows());
    }
}
