/*
 * Maps one row of the user table. ORMLite builds each row it reads through the no-argument
 * constructor and fills the fields directly, with the generated id as the primary key. Getters
 * exist only for name and uid; password, state and country_code only have setters.
 */
package cn.callebex.n2ping.Database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/** A user who logged in on this device; state 1 = logged in, 0 = logged out. */
@DatabaseTable(tableName = "user")
public class User {
    /**
     * The database assigns the id on insert, so new rows leave it at 0.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(columnName = "name")
    private String name;
    @DatabaseField(columnName = "password")
    private String password;
    @DatabaseField(columnName = "state")
    private int state;
    @DatabaseField(columnName = "country_code")
    private int country_code;
    @DatabaseField(columnName = "uid")
    private String uid;

    /**
     * ORMLite needs this empty constructor to create the objects it reads.
     */
    public User() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setCountry_code(int country_code) {
        this.country_code = country_code;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
