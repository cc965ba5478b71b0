/*
 * Holds the objects every activity shares for the app's lifetime: the SQLite database with its
 * DataBaseHelper, a UDPConnection, two status flags, and camera sensitivities keyed by IP address.
 * onCreate builds the database and the connection, but failures are only printed, so getDb and
 * getConnection rebuild them lazily when they are missing. The getters swallow exceptions and can
 * return null. The database is closed in onTerminate.
 */
package com.talvanix.farhodomotica;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talvanix.farhodomotica.comms.UDPConnection;
import com.talvanix.farhodomotica.utils.Prefs;

import java.net.UnknownHostException;
import java.util.Hashtable;

public class NexhoApplication extends Application {

	/**
	 * Replaced in onCreate by the package name reported by the running context.
	 */
	public static String PACKAGE_NAME = "com.talvanix.farhodomotica";
    private boolean communicationsBlocked = false;
	private boolean wrongInstallation = false;

    private UDPConnection connection;
    private SQLiteDatabase db;
    private DataBaseHelper dbh;
    /**
     * Sensitivity values live only in memory and are lost when the process ends.
     */
    private Hashtable<String, Integer> cameraSensitivities = new Hashtable<String, Integer>();
    private Cursor cursor = null;

    @Override
	public void onCreate() {

		PACKAGE_NAME = getApplicationContext().getPackageName();

        // A failure leaves dbh and db null instead of stopping startup; getDb retries later.
        try {
            dbh = new DataBaseHelper(this);
            db = dbh.getDb();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            // The connection is built from the value of Prefs.getIdu; if that throws,
            // getConnection tries again on first use.
            connection = new UDPConnection(Prefs.getIdu(this));
        } catch (Exception e) {
            e.printStackTrace();
        }

		super.onCreate();
    }

    @Override
    public void onTerminate() {
        if (db != null && db.isOpen()) {
            db.close();
        }

        if (cursor != null && !cursor.isClosed())
            cursor.close();

        super.onTerminate();
    }

	public UDPConnection getConnection() {
        try {
            // Created only when missing; if creation throws, null is returned.
            if (connection == null) {
                connection = new UDPConnection(Prefs.getIdu(this));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return connection;
	}

	public void setConnection(UDPConnection conn) {
		connection = conn;
	}

    /**
     * Three cases: with no helper, both helper and database are made; with a helper but a null or
     * closed database, the helper is asked for it again; otherwise the open database is returned
     * as is.
     */
    public SQLiteDatabase getDb() {
        try {
            if (dbh == null) {
                dbh = new DataBaseHelper(this);
                db = dbh.getDb();
            } else if (db == null || !db.isOpen()) {
                db = dbh.getDb();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return db;
    }

    /**
     * Unlike getDb, this does not reopen a closed database when the helper already exists.
     */
    public DataBaseHelper getDbHelper() {
        if (dbh == null) {
            dbh = new DataBaseHelper(this);
            db = dbh.getDb();
        }
        return dbh;
    }

    public void setDb(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Builds a new helper whenever the database is missing or closed, even if a helper exists. It
     * returns false only when that creation throws.
     */
    public boolean openDatabase() {
        try {
            if ((dbh == null) || db == null || !db.isOpen()) {
                dbh = new DataBaseHelper(this);
                db = dbh.getDb();
            }
            return true;

        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

	public boolean areCommunicationsBlocked() {
		return communicationsBlocked;
	}

	public void setCommunicationsBlocked(boolean communicationsBlocked) {
		this.communicationsBlocked = communicationsBlocked;
	}

	public boolean isWrongInstallation() {
		return wrongInstallation;
	}

	public void setWrongInstallation(boolean wrongInstallation) {
		this.wrongInstallation = wrongInstallation;
	}

	public void setConnectionGw() {
		getConnection().setServerUrlGw();
	}

	public void setConnectionAddress(String address, int port, UDPConnection.ConnType connType) throws UnknownHostException {
		getConnection().setServerURL(address, port, connType);
    }

    public int getCameraSensitivity(String ipAddress) {
        Integer value = cameraSensitivities.get(ipAddress);

        // An IP address never set reads as 0.
        return value == null ? 0 : value.intValue();
    }

    public void setCameraSensitivity(String ipAddress, int sensitivity) {
        cameraSensitivities.put(ipAddress, sensitivity);
    }

    /**
     * Treats the installation as initial when the General table has no rows or the query fails,
     * including when db is null. In that case it also sets wrongInstallation; one or more rows
     * returns false and leaves the flag unchanged.
     */
    protected boolean isInitialInstallation() {
        Cursor cursor = null;
        try {
            cursor = db.query("General", null,
                    null, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }

        wrongInstallation = true;
        return true;
    }
}
