/*
 * Saves nine appointments and two users through the Backendless SDK to a server started by
 * TestBackend. It then runs the app's query clauses and compares the results by label. Each
 * appointment's notes hold its label, and appointmentDateTime is a yyyyMMdd.HH number, so date
 * bounds are numeric comparisons. find adds paging, optional sorting and the client relation, and
 * names reads user names newest update first. The server is stopped in finally so a failed
 * assertion does not leave it running.
 */
package com.gartevia.studios.painaway.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.backendless.Backendless;
import com.backendless.BackendlessUser;
import com.backendless.persistence.DataQueryBuilder;
import com.gartevia.studios.painaway.CustomObjects.Appointment;
import com.gartevia.studios.painaway.TestBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.backendless.StandInServer;

/** The app's where clauses, sorts and its "client" relation, sent through the SDK to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BackendQueryTest {

    /**
     * Object id of a user the server already holds. It is used as clientId on appointments and as
     * the child object of the client relation.
     */
    private static final String CLIENT = "CLIENT-USER-0001";

    private static Appointment appointment(String label, int status, double dateTime, String clientId) {
        Appointment a = new Appointment();
        a.setNotes(label);
        a.setStatus(status);
        a.setAppointmentDateTime(dateTime);
        a.setAppointmentMinuteTime(0);
        a.setClientId(clientId);
        // Returns the saved copy, which carries the objectId that the relation and the later
        // re-save need.
        return Backendless.Data.of(Appointment.class).save(a);
    }

    private static List<Appointment> find(String where, String sortBy, boolean related, int offset) {
        // A page size of 100 exceeds the nine rows, so only the offset cuts results.
        DataQueryBuilder query = DataQueryBuilder.create().setWhereClause(where).setPageSize(100).setOffset(offset);
        if (sortBy != null) query.setSortBy(sortBy);
        // Without this, each returned appointment's client stays null, as one assertion checks.
        if (related) query.setRelated("client");
        return Backendless.Data.of(Appointment.class).find(query);
    }

    private static List<String> labels(List<Appointment> rows) {
        List<String> labels = new ArrayList<>();
        for (Appointment a : rows) labels.add(a.getNotes());
        return labels;
    }

    private static List<String> names(String where) {
        List<String> names = new ArrayList<>();
        for (BackendlessUser u : Backendless.Data.of(BackendlessUser.class).find(
                DataQueryBuilder.create().setWhereClause(where).setSortBy("updated DESC").setPageSize(100)))
            names.add((String) u.getProperty("name"));
        return names;
    }

    @Test
    public void appClausesSortsAndClientRelation() throws Exception {
        StandInServer server = TestBackend.start();
        try {
            Appointment a1 = appointment("a1", 0, 20240305.14, CLIENT);
            appointment("a2", 0, 20240305.13, CLIENT);
            Appointment a3 = appointment("a3", 0, 20240306.09, "OTHER");
            appointment("a4", 1, 20240315.14, CLIENT);
            appointment("a5", 1, 20240301.10, CLIENT);
            Appointment a6 = appointment("a6", -1, 20240310.10, CLIENT);
            appointment("a7", -2, 20240311.10, CLIENT);
            appointment("a8", -3, 20240312.10, CLIENT);
            appointment("a9", -4, 20240305.10, CLIENT);
            // The pause gives a6's second save an updated time after every other row. That puts a6
            // before a7 under updated DESC, although a7 was created after it.
            Thread.sleep(5);
            a6.setAdminMessage("full");
            Backendless.Data.of(Appointment.class).save(a6);
            Map<String, String> parent = new HashMap<>();
            parent.put("objectId", a1.getObjectId());
            Map<String, String> child = new HashMap<>();
            child.put("objectId", CLIENT);
            Backendless.Data.of("Appointment").addRelation(parent, "client", Collections.singletonList(child));

            // admin tabs: new (with the client embedded, and a second page), declined, accepted at an hour, history, wait list
            List<Appointment> pending = find("status = 0 and appointmentDateTime >= 20240305.14", "created ASC", true, 0);
            // Status 0 at or after hour .14 of the first day: a1 matches exactly, a2 at .13 falls
            // short, and a3 on the next day passes. Created order gives a1, a3. Only a1 has the
            // relation, so a3's client is null.
            assertEquals(Arrays.asList("a1", "a3"), labels(pending));
            assertEquals("client@example.com", pending.get(0).getClient().getEmail());
            assertNull(pending.get(1).getClient());
            assertNull(find("status = 0 and appointmentDateTime >= 20240305.14", "created ASC", false, 0).get(0).getClient());
            // Offset 1 skips a1 and leaves a3.
            assertEquals(Arrays.asList("a3"), labels(find("status = 0 and appointmentDateTime >= 20240305.14", "created ASC", true, 1)));
            // Statuses -1 and -2 match. The strict bound excludes -3.
            assertEquals(Arrays.asList("a6", "a7"), labels(find("status > -3 and status < 0 and appointmentDateTime >= 20240205.14", "updated DESC", true, 0)));
            // Matches a4 by exact equality of the stored double.
            assertEquals(Arrays.asList("a4"), labels(find("status = 1 and appointmentDateTime = 20240315.14", null, false, 0)));
            assertEquals(Arrays.asList("a4", "a5"), labels(find("status = 1 and appointmentDateTime < 20240320.00", "appointmentDateTime DESC", true, 0)));
            assertEquals(Arrays.asList("a9"), labels(find("status = -4 and appointmentDateTime >= 20240305", "created ASC", true, 0)));
            // a day's bookings, and a client's own appointments from a month back
            assertEquals(Arrays.asList("a2", "a1"), labels(find("status >= 0 and appointmentDateTime >= 20240305 and appointmentDateTime < 20240306", "appointmentDateTime ASC", false, 0)));
            // clientId drops a3, and status >= -1 drops a7 to a9. Ascending dates put a5 first,
            // then a2 and a1 on one day by hour (.13 before .14), then a6 and a4.
            assertEquals(Arrays.asList("a5", "a2", "a1", "a6", "a4"), labels(find("clientId = '" + CLIENT + "' and status >= -1 and appointmentDateTime >= 20240205.14", "appointmentDateTime ASC", false, 0)));

            // users: the admin's search (LIKE ignores case) and the testimonials (review != null)
            BackendlessUser mia = new BackendlessUser();
            mia.setEmail("mia@example.com");
            mia.setPassword("mia-pass");
            mia.setProperty("name", "Mia Suzuki");
            mia.setProperty("review", "20240301.10: Very good");
            Backendless.UserService.register(mia);
            // The pause makes the client's review save newer than the registration, so updated
            // DESC lists the client before the new user.
            Thread.sleep(5);
            BackendlessUser client = Backendless.Data.of(BackendlessUser.class).findById(CLIENT);
            client.setProperty("review", "20240302.11: Thanks");
            Backendless.Data.of(BackendlessUser.class).save(client);
            String q = "suzuki";
            // The lowercase query matches only the registered user's name.
            assertEquals(Arrays.asList("Mia Suzuki"), names("name LIKE '%" + q + "%' OR email LIKE '%" + q + "%'"
                    + " OR contactEmail LIKE '%" + q + "%' OR phoneNumber LIKE '%" + q + "%'"
                    + " OR clientCode LIKE '%" + q + "%' OR review LIKE '%" + q + "%'"));
            assertEquals(Arrays.asList(client.getProperty("name"), "Mia Suzuki"), names("review != null"));
        } finally {
            server.stop();
        }
    }
}
