/*
 * Exercises the local store returned by ULMApplication.getDatabase() in one pass. Stats periods,
 * posts and users are inserted, read back through the lookup and top queries, and then all
 * cleared.
 */
package com.taltato.likemeter.adapter;

import com.taltato.likemeter.Post;
import com.taltato.likemeter.Settings;
import com.taltato.likemeter.StatsPeriod;
import com.taltato.likemeter.ULMApplication;
import com.taltato.likemeter.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class PostStoreTest {
    final PostStore store = ULMApplication.getDatabase();

    @Test
    public void storesPostsUsersAndPeriodsAndReadsTheTopOnes() {
        Date earlier = new Date(1000000L), latest = new Date(2000000L);
        // There are two periods. A null date should find the one with the latest date, and a given
        // date finds the period saved for it.
        store.insertStatsPeriod(new StatsPeriod(0L, earlier, 5L, 1L, Settings.Period.LAST_WEEK));
        store.insertStatsPeriod(new StatsPeriod(0L, latest, 40L, 12L, Settings.Period.THIS_YEAR));
        store.insertPost("old", "u", "i", "t", earlier, earlier, 100L);
        for (long i = 0; i < 12; i++) {
            // Twelve posts share the latest date, with likes from 0 to 11. The post "old" has 100
            // likes but the earlier date.
            store.insertPost("p" + i, "url" + i, "img" + i, "th" + i, latest, new Date(i * 1000), i);
        }
        store.insertUser(new User("2", "ben", "b.png", 3L));
        store.insertUser(new User("1", "anna", "a.png", 7L));

        StatsPeriod period = store.findStatsPeriod(null);
        assertEquals(latest, period.getDate());
        assertEquals(Long.valueOf(40), period.getTotalLikes());
        assertEquals(Settings.Period.THIS_YEAR, period.getPeriodType());
        assertEquals(Long.valueOf(5), store.findStatsPeriod(earlier).getTotalLikes());

        // Asking for 9 posts on the latest date gives likes in descending order, p11 down to p3,
        // so old's 100 likes play no part. getTopPost takes no date and returns old.
        List<Post> top = store.getTopPosts(9L, period.getDate());
        assertEquals(9, top.size());
        assertEquals("p11", top.get(0).getId());
        assertEquals("p3", top.get(8).getId());
        assertEquals("old", store.getTopPost().getId());

        // Users come back in descending order of likes, so anna with 7 comes before ben with 3
        // even though ben was inserted first.
        List<User> users = store.getTopUsers(8L);
        assertEquals("anna", users.get(0).getUsername());
        assertEquals(Long.valueOf(7), users.get(0).getLikesCount());
        assertEquals("ben", users.get(1).getUsername());

        // After clearAll, no period, no post rows and no users remain.
        store.clearAll();
        assertNull(store.findStatsPeriod(null));
        assertEquals(0, store.getPostsCursor().getCount());
        assertEquals(0, store.getTopUsers(8L).size());
    }
}
