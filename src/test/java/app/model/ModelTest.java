/*
 * Tests model classes and small tasks without any network. Parcelable models are written to a
 * Parcel, rewound and read back through their CREATORs. One parcel is built by hand with
 * ErrorReporter's tagged-field layout, to show that an unknown field is skipped and a missing
 * field gets its default. The other tests cover the two-way priority mapping, how ResultTask
 * reports a failure or passes a status on, the start tasks' request code, Sentinel equality and
 * which characters EngineFactory accepts as dial characters.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import app.job.JobPriority;
import app.priority.PriorityMapping;
import com.google.android.gms.common.api.GoogleApiActivity;
import connection.ConnectionFailure;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import writer.ErrorReporter;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {
    /**
     * The position must go back to 0 after writing, or the CREATOR would start reading at the end
     * of the data and find nothing.
     */
    private static Parcel written(android.os.Parcelable value) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return parcel;
    }

    @Test
    public void parcelsReadBackThroughTheirCreators() {
        // The five constructor values must come back in the same order and with the same types.
        ServiceConfig config = ServiceConfig.CREATOR.createFromParcel(written(new ServiceConfig(3, true, false, 1500, 250)));
        assertEquals(Arrays.asList(3, true, false, 1500, 250),
                Arrays.asList(config.count, config.enabled, config.active, config.timeoutMs, config.delayMs));

        // The entries use values an int could not hold (1L << 40), a null description, an empty
        // title and negative numbers, so width, nulls and signs are all checked.
        List<ConfigEntry> entries = Arrays.asList(
                new ConfigEntry(1, 2, 3, 1L << 40, 5L, "Tokyo", null, 9, 4),
                new ConfigEntry(7, 0, 0, 0L, -1L, "", "second", 0, -1));
        TypedListParcel list = TypedListParcel.CREATOR.createFromParcel(written(new TypedListParcel(2, entries)));
        assertEquals(2, list.version);
        ConfigEntry first = (ConfigEntry) list.entries.get(0);
        ConfigEntry second = (ConfigEntry) list.entries.get(1);
        assertEquals(Arrays.asList(1, 2, 3, 1L << 40, 5L, "Tokyo", null, 9, 4), Arrays.asList(first.id, first.groupId,
                first.itemId, first.rxBytes, first.txBytes, first.title, first.description, first.priority, first.order));
        assertEquals(Arrays.asList(7, -1L, "", "second"), Arrays.asList(second.id, second.txBytes, second.title, second.description));
        // A null list is written as a field of size 0 and reads back as null, not as an empty
        // list.
        assertNull(TypedListParcel.CREATOR.createFromParcel(written(new TypedListParcel(1, null))).entries);

        // An unknown field is skipped, and an entry without an order reads as -1.
        Parcel parcel = Parcel.obtain();
        // beginObject writes a header with a zero size and returns the position after it;
        // finishObject at the end fills that size in.
        int pos = ErrorReporter.beginObject(parcel, 20293);
        // Field 10 has a header saying 4 bytes, followed by one int; the reader must skip those 4
        // bytes by their size.
        ErrorReporter.writeHeader(parcel, 10, 4);
        parcel.writeInt(99);
        // Field 6 carries the title, and its own size is set by the beginObject and finishObject
        // pair inside writeString.
        ErrorReporter.writeString(parcel, 6, "kept");
        // The enclosing size becomes the position now minus the returned position, which is every
        // byte written after the two header ints.
        ErrorReporter.finishObject(parcel, pos);
        parcel.setDataPosition(0);
        ConfigEntry partial = ConfigEntry.CREATOR.createFromParcel(parcel);
        assertEquals("kept", partial.title);
        // No order field was written, so the entry keeps -1.
        assertEquals(-1, partial.order);
    }

    @Test
    public void priorityMappingBothWaysAndItsErrors() {
        for (JobPriority priority : JobPriority.values()) {
            // Mapping a priority to its value and back must give the same constant for every
            // JobPriority.
            assertSame(priority, PriorityMapping.getPriorityOf(PriorityMapping.getValueOf(priority)));
        }
        assertEquals(2, PriorityMapping.getValueOf(JobPriority.HIGHEST));
        assertSame(JobPriority.VERY_LOW, PriorityMapping.getPriorityOf(1));
        // A value that maps to no priority throws, and the message names that value.
        IllegalArgumentException error = assertThrows(IllegalArgumentException.class, () -> PriorityMapping.getPriorityOf(3));
        assertEquals("Unknown Priority for value 3", error.getMessage());
    }

    /**
     * Readiness is fixed per call. onResult stores the status code and the resolution, so an empty
     * list means no failure was reported.
     */
    private static List<Object> run(int status, Bundle extras, boolean ready, ServiceMessenger messenger) {
        List<Object> results = new ArrayList<>();
        new ResultTask(messenger, status, extras) {
            @Override
            public void onResult(ConnectionFailure failure) {
                results.add(failure.statusCode);
                results.add(failure.resolution);
            }

            @Override
            public boolean isReady() {
                return ready;
            }
        }.execute();
        return results;
    }

    @Test
    public void resultTaskReportsFailureOrPassesStatusOn() {
        ServiceMessenger messenger = new ServiceMessenger();
        // When ready with status 0, nothing is reported and the messenger's state stays at 0.
        assertEquals(List.of(), run(0, null, true, messenger));
        assertEquals(0, messenger.state);
        // When not ready, a failure with status 8 and no resolution is reported, and the
        // messenger's state moves to 1.
        assertEquals(Arrays.asList(8, null), run(0, null, false, messenger));
        assertEquals(1, messenger.state);

        PendingIntent resolution = PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                new Intent("resolve"), PendingIntent.FLAG_IMMUTABLE);
        Bundle extras = new Bundle();
        extras.putParcelable("pendingIntent", resolution);
        // A PendingIntent stored in the extras under "pendingIntent" comes back as the failure's
        // resolution, together with the status passed in.
        assertEquals(Arrays.asList(4, resolution), run(4, extras, true, new ServiceMessenger()));
    }

    @Test
    public void startTasksStartForResultWithRequestCodeTwo() {
        GoogleApiActivity activity = Robolectric.buildActivity(GoogleApiActivity.class).get();
        Intent intent = new Intent("settings");
        // A null intent starts nothing, which the empty second lookup below confirms.
        new ActivityStartTask(null, activity).execute();
        new ActivityStartTask(intent, activity).execute();
        // Only the task given an intent starts an activity, with request code 2 and that same
        // Intent instance.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2, started.requestCode);
        assertSame(intent, started.intent);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        List<Object> launched = new ArrayList<>();
        // A null intent never reaches the launcher; the launcher that does run gets the intent and
        // code 2, giving "settings2".
        new LauncherStartTask(null, (i, code) -> launched.add(code)).execute();
        new LauncherStartTask(intent, (i, code) -> launched.add(i.getAction() + code)).execute();
        assertEquals(List.of("settings2"), launched);
    }

    @Test
    public void sentinelsAreAllEqualAndDialCharactersAreDigitsHashAndStar() {
        // Every Sentinel equals every other, whatever argument it was built with, and they share
        // one hash code.
        assertTrue(new Sentinel().equals(Sentinel.EMPTY));
        assertEquals(new Sentinel(1).hashCode(), Sentinel.EMPTY.hashCode());
        assertFalse(Sentinel.EMPTY.equals("EMPTY"));
        assertFalse(Sentinel.EMPTY.equals(null));

        StringBuilder dial = new StringBuilder();
        // The scan covers ASCII from space to 127 in order, so the accepted characters collect by
        // code: '#', then '*', then the digits.
        for (char c = ' '; c < 128; c++) {
            if (EngineFactory.isDialCharacter(c)) {
                dial.append(c);
            }
        }
        assertEquals("#*0123456789", dial.toString());
    }
}
