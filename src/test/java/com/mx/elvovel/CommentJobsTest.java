/*
 * Robolectric tests of the comment features: the checker's paged comment list, posting, replies,
 * the unread badge and "my messages", the feedback contact, and refused sends. Comments live in
 * the first device's comments array in the backend state. Tests add entries under the
 * BackendServer lock, open CommentActivity from MainActivity, and read rows straight from the
 * CommentAdapter behind the list's HeaderViewListAdapter. The device starts with two comments, one
 * of them unread by u1001.
 */
package com.mx.elvovel;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.mx.elvovel.adapter.CommentAdapter;
import com.mx.elvovel.bean.CommentInfo;
import com.mx.elvovel.util.FileUtils;
import com.mx.elvovel.widget.CustomListView;
import com.umeng.fb.FeedbackAgent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.util.List;

import standin.backend.BackendServer;

public class CommentJobsTest extends JobTestBase {

    /** M1: the home comment button opens the checker's comments, five a page, until the server has no more. */
    @Test
    public void m1ReadCommentsPageByPage() throws Exception {
        // The added timestamps rise with i, so comment 8 is the newest and comes first.
        addComments(8); // with the data file's 2: two full pages
        synchronized (BackendServer.class) {
            // The second user's head_sign h7 makes the app save that avatar as h7.mx in the head
            // directory.
            BackendServer.state().getJSONArray("users").getJSONObject(1).put("head_sign", "h7");
        }
        MainActivity main = loggedIn();
        CommentActivity act = openComments(main);
        // The comment screen shows the device's name.
        assertEquals("Living room", text(act, R.id.pl_l2_text3));
        CustomListView list = (CustomListView) act.findViewById(R.id.pl_listview_id);
        assertEquals("comment 8", rows(list).get(0).getComment());
        waitUntil("avatar saved", () -> new File(FileUtils.getSDCardPath() + FileUtils.FILES_DIR_HEAD, "h7.mx").length() > 0);
        loadMore(list);
        // Page 2 ends with the oldest of the device's first two comments.
        waitUntil("page 2", () -> rows(list).size() == 10);
        assertEquals("CO2 is high in the evening", rows(list).get(9).getComment());
        loadMore(list); // page 3 is empty: "no_more" closes the footer
        waitUntil("footer closed", () -> !list.isEndRootViewVisible());
        assertEquals(10, rows(list).size());
    }

    /** M2: the right button opens the write panel; sending puts my comment at the top and on the server. */
    @Test
    public void m2PostComment() throws Exception {
        CommentActivity act = openComments(loggedIn());
        CustomListView list = (CustomListView) act.findViewById(R.id.pl_listview_id);
        // The same ok_id button first opens the write panel and then sends.
        click(act, R.id.ok_id);
        type(act, R.id.pl_rlayout2_edit, "Filter changed");
        click(act, R.id.ok_id);
        waitUntil("sent", () -> rows(list).size() == 3);
        assertEquals("Filter changed", rows(list).get(0).getComment());
        // The write panel closes after a send.
        assertEquals(View.GONE, act.findViewById(R.id.pl_rlayout_2).getVisibility());
        // newest takes the last entry, because the server appends new comments.
        JSONObject c = newest();
        assertEquals("Filter changed", c.getString("comment"));
        assertEquals("u1001", c.getString("sender"));
    }

    /** M3: "reply" on another member's row sends a reply to that member. */
    @Test
    public void m3ReplyToComment() throws Exception {
        CommentActivity act = openComments(loggedIn());
        CustomListView list = (CustomListView) act.findViewById(R.id.pl_listview_id);
        // text4 is the reply action on row 0, whose sender is named Family.
        row(list, 0).findViewById(R.id.text4).performClick();
        idle();
        type(act, R.id.pl_rlayout2_edit, "Thanks");
        click(act, R.id.ok_id);
        waitUntil("replied", () -> rows(list).size() == 3);
        // A reply's time line ends with R.string.huifu and the replied member's nickname.
        assertTrue(rows(list).get(0).getShowTime().endsWith(act.getString(R.string.huifu) + " Family"));
        JSONObject c = newest();
        assertEquals("Thanks", c.getString("comment"));
        // at_user holds the uid of the member replied to.
        assertEquals("u1002", c.getString("at_user"));
    }

    /** M4 and M5: the badge counts unread replies; "my messages" lists them and opens the device's comments. */
    @Test
    public void m4m5ReadMyMessagesAndOpenDeviceComments() throws Exception {
        MainActivity main = loggedIn();
        TextView badge = (TextView) main.findViewById(R.id.r_text_1_count);
        waitUntil("badge", () -> badge.getVisibility() == View.VISIBLE);
        // The one comment unread by u1001 gives "(1)".
        assertEquals("(1)", badge.getText().toString());
        click(main, R.id.r_text_1);
        // Tapping the entry hides the badge at once.
        assertEquals(View.GONE, badge.getVisibility());
        CommentActivity act = start(CommentActivity.class, nextStarted(main, CommentActivity.class));
        CustomListView unread = (CustomListView) act.findViewById(R.id.pl_listview_id_2);
        waitUntil("my messages", () -> rows(unread).size() == 1);
        assertEquals("Opened the window", rows(unread).get(0).getComment());
        synchronized (BackendServer.class) {
            // Opening "my messages" marks the second comment read on the server.
            assertEquals(0, comments().getJSONObject(1).getJSONArray("unread").length());
        }
        // Position 1 because the list's header holds position 0.
        unread.performItemClick(row(unread, 0), 1, 1);
        CustomListView list = (CustomListView) act.findViewById(R.id.pl_listview_id);
        waitUntil("device comments", () -> rows(list).size() == 2);
        assertEquals(View.VISIBLE, act.findViewById(R.id.pl_rlayout_1).getVisibility());
        // Opening from a message sets the title to that device's name.
        assertEquals("Living room", text(act, R.id.title));
    }

    /** M5: more than 99 unread shows "(99)". */
    @Test
    public void m5BadgeIsCappedAt99() throws Exception {
        MainActivity main = loggedIn();
        synchronized (BackendServer.class) {
            // 120 more unread entries push the count past 99.
            for (int i = 0; i < 120; i++) {
                comments().put(new JSONObject().put("_id", "x" + i).put("timestamp", 1).put("comment", "x")
                        .put("sender", "u1002").put("unread", new JSONArray().put("u1001")));
            }
        }
        // Opening the right menu asks the server for the count again.
        main.findViewById(R.id.m_top_img_r).performClick(); // the right menu opens: the count is asked again
        TextView badge = (TextView) main.findViewById(R.id.r_text_1_count);
        waitUntil("badge", () -> "(99)".equals(badge.getText().toString()));
    }

    /** M6: feedback goes to the feedback service with my phone and nickname as contact. */
    @Test
    public void m6FeedbackCarriesContact() {
        MainActivity main = loggedIn();
        click(main, R.id.r_text_4);
        // Opening feedback stores the phone as UserName and the nickname as NickName in the
        // FeedbackAgent's contact.
        assertEquals(PHONE, new FeedbackAgent(main).getUserInfo().getContact().get("UserName"));
        assertEquals("Demo", new FeedbackAgent(main).getUserInfo().getContact().get("NickName"));
    }

    /** Blank text sends nothing; a reply to a message whose device is no longer mine is refused. */
    @Test
    public void blankTextAndGoneDeviceSendNothing() throws Exception {
        synchronized (BackendServer.class) {
            // Device d9 lists only u1002 as a user, yet holds a comment unread by u1001. It
            // therefore shows in u1001's messages, but its device is not among u1001's devices.
            JSONObject gone = new JSONObject().put("device_id", "d9").put("product_id", "P1001")
                    .put("users", new JSONObject().put("u1002", "master"))
                    .put("comments", new JSONArray().put(new JSONObject().put("_id", "c9").put("timestamp", System.currentTimeMillis() / 1000)
                            .put("comment", "Hi").put("sender", "u1002").put("unread", new JSONArray().put("u1001"))));
            BackendServer.state().getJSONArray("devices").put(gone);
        }
        MainActivity main = loggedIn();
        CommentActivity act = openComments(main);
        click(act, R.id.ok_id);
        type(act, R.id.pl_rlayout2_edit, "   ");
        click(act, R.id.ok_id);
        // Whitespace-only text is not sent, so the write panel stays open.
        assertEquals(View.VISIBLE, act.findViewById(R.id.pl_rlayout_2).getVisibility());

        click(main, R.id.r_text_1);
        act = start(CommentActivity.class, nextStarted(main, CommentActivity.class));
        CustomListView unread = (CustomListView) act.findViewById(R.id.pl_listview_id_2);
        // Two messages: the one from d9 and the original unread one. d9's timestamp is now, so it
        // comes first.
        waitUntil("my messages", () -> rows(unread).size() == 2);
        assertEquals("Hi", rows(unread).get(0).getComment());
        row(unread, 0).findViewById(R.id.text4).performClick();
        // A reply to a comment on a device that is not u1001's is refused with a toast.
        assertEquals(act.getString(R.string.comment_device_not_exist), lastToast());
        assertEquals(View.GONE, act.findViewById(R.id.pl_rlayout_2).getVisibility());
        unread.performItemClick(row(unread, 0), 1, 1);
        // Opening that device's comments does nothing either.
        assertEquals(View.GONE, act.findViewById(R.id.pl_rlayout_1).getVisibility());
        synchronized (BackendServer.class) {
            // The first device still has only its original two comments, so the blank text posted
            // nothing.
            assertEquals(2, comments().length());
        }
    }

    private CommentActivity openComments(MainActivity main) {
        // Taps home's m_b_menu_2 through PurifierJobsTest's helper, then starts the recorded
        // CommentActivity.
        PurifierJobsTest.tapShown(main, R.id.m_b_menu_2);
        CommentActivity act = start(CommentActivity.class, nextStarted(main, CommentActivity.class));
        CustomListView list = (CustomListView) act.findViewById(R.id.pl_listview_id);
        waitUntil("comments", () -> !rows(list).isEmpty());
        return act;
    }

    private static List<CommentInfo> rows(CustomListView list) {
        // Unwraps the header and footer adapter to reach the CommentAdapter's own list.
        return ((CommentAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getList();
    }

    /** The row view of the index-th comment (the pull header is row 0). */
    private static View row(CustomListView list, int index) {
        // Builds a fresh row view with no convertView; it is not attached to the list.
        return list.getAdapter().getView(index + 1, null, list);
    }

    /** Taps the "load more" footer. */
    private static void loadMore(CustomListView list) {
        // Only a visible footer can load more. It is the adapter's last item, and its first child
        // takes the tap.
        assertTrue(list.isEndRootViewVisible());
        ((ViewGroup) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)).getChildAt(0).performClick();
    }

    /** The text of the app's own toast (a custom view). */

    private static String text(CommentActivity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    /**
     * devices[0] is the checker; callers hold the BackendServer lock.
     */
    private static JSONArray comments() throws Exception {
        return BackendServer.state().getJSONArray("devices").getJSONObject(0).getJSONArray("comments");
    }

    private static JSONObject newest() throws Exception {
        synchronized (BackendServer.class) {
            JSONArray c = comments();
            return c.getJSONObject(c.length() - 1);
        }
    }

    private static void addComments(int n) throws Exception {
        synchronized (BackendServer.class) {
            for (int i = 1; i <= n; i++) {
                // Timestamps run from now−99 up to now−100+n, so a higher n is newer. The unread
                // lists are empty, so these comments do not change the badge.
                comments().put(new JSONObject().put("_id", "n" + i).put("timestamp", System.currentTimeMillis() / 1000 - 100 + i)
                        .put("comment", "comment " + i).put("sender", "u1002").put("unread", new JSONArray()));
            }
        }
    }
}
