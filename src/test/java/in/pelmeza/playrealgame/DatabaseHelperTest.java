/*
 * Checks that two inserts under id 1 leave one row holding the second note's values, and that an
 * id never written reads back as null.
 */
package in.pelmeza.playrealgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @Test
    public void everyLoginReplacesRowOne() {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // Note arguments are id, uid (the mobile), aid.
        db.insertNote(new Note(1, "9876543210", "11"));
        db.insertNote(new Note(1, "8765432109", "12"));
        assertEquals(1, db.getNotesCount());
        Note note = db.getNote(1L);
        assertEquals("12", note.getAid());
        assertEquals("8765432109", note.getUid());
        assertNull(db.getNote(2));
    }
}
