/*
 * Holds one row of the notes table, an int id and the text values aid and uid, with the SQL that
 * creates the table (id as an autoincrement primary key) and drops it.
 */
package in.pelmeza.playrealgame;

public class Note {
    public static final String TABLE_NAME = "notes";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_AID = "aid";
    public static final String COLUMN_UID = "uid";
    private int id;
    private String aid,uid;

    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
            + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + COLUMN_AID + " TEXT,"
            + COLUMN_UID + " TEXT "+")";
    public static final String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

    public int getId() {
        return id;
    }

    public String getAid() {
        return aid;
    }

    public String getUid() {
        return uid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }


    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Note() {

    }

    /**
     * Takes uid before aid, the reverse of the order in which the fields are declared and
     * assigned.
     */
    public Note(int id,String uid, String aid) {
        this.id = id;
        this.aid = aid;
        this.uid = uid;
    }
}
