/*
 * Creates and migrates the app's local SQLite store through Android's SQLiteOpenHelper. On a fresh
 * install, onCreate builds seven tables from the SQL constants. onUpgrade runs when the stored
 * schema version is below DB_VERSION and drops and recreates tables depending on how old the
 * install is. The constructor fixes the file name and version, so every caller opens the same
 * database at version 26 whatever it passes.
 */
package com.peltalor.geomark;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class database extends SQLiteOpenHelper{


    //Constantes de configuración de la base de datos
    private static final String DB_NAME = "db_local";
    /**
     * Raising this makes the framework call onUpgrade the next time an existing database is
     * opened.
     */
    private static final int DB_VERSION = 26;  // Número de la última versión

    // Sentencia SQL para crear la tabla de Parametros
    private static final String CREAR_TABLA_PARAMETROS = "CREATE TABLE parametros (id INTEGER PRIMARY KEY AUTOINCREMENT, tiempo_localizacion INTEGER,usuario TEXT, comentario TEXT,usuarioid TEXT,conectado INTEGER,phoneimei TEXT,horaservidor_ntp TEXT,auto_envio INTEGER DEFAULT 0,distancia REAL DEFAULT 0)";

    // Sentencia SQL para crear la tabla de marcaciones
    private static final String CREAR_TABLA_REGISTROS = "CREATE TABLE marcacion (id INTEGER PRIMARY KEY AUTOINCREMENT, usuario TEXT,latitud REAL,longitud REAL, fechaalta TEXT, fechaservidor TEXT,integrado INTEGER,comentario TEXT, bateria REAL,tipomarca TEXT)";
    /**
     * consultaActivity reads integrado as 0 for pending and 1 for sent, and joins usuario to
     * parametros.usuarioid.
     */
    private static final String CREAR_TABLA_NOTAS = "CREATE TABLE nota (id INTEGER PRIMARY KEY AUTOINCREMENT, usuario TEXT,latitud REAL,longitud REAL, fechaalta TEXT, fechaservidor TEXT,integrado INTEGER,tiponota TEXT,nota TEXT, imagen TEXT,asunto TEXT,valor REAL,codentidad TEXT)";

    private static final String CREAR_TABLA_GENERICA = "CREATE TABLE tablagenerica (id INTEGER PRIMARY KEY AUTOINCREMENT, descripcion TEXT,tipo TEXT,valor1char TEXT, valor1float REAL, valor2char TEXT,valor2float REAL,user_id INTEGER,empresa_id INTEGER)";

    private static final String CREAR_TABLA_DETALLE_NOTA = "CREATE TABLE detallenota (id INTEGER PRIMARY KEY AUTOINCREMENT, notaid INTEGER,item INTEGER,usuario TEXT,codigo TEXT,cantidad REAL,fechaitem TEXT, imagen TEXT,valor REAL,integrado INTEGER,unidad TEXT,lote TEXT,auxiliar1 TEXT)";

    /**
     * comprobantes has no id column. A row is identified by the four-column key, so inserting the
     * same cliente, tipocomp, nroreal and fecemision again breaks the primary key constraint.
     */
    private static final String CREAR_TABLA_COMPROBANTES ="CREATE TABLE comprobantes (cliente TEXT NOT NULL,razonsoc TEXT,tipocomp TEXT NOT NULL,nroreal TEXT NOT NULL,fecemision TEXT NOT NULL,estado INTEGER,integrado INTEGER,latitud REAL,longitud REAL,motivoid INTEGER,motivo TEXT,fechahorareg TEXT,iniciovisita TEXT, finvisita TEXT,cantidad TEXT, monto TEXT, PRIMARY KEY (cliente,tipocomp,nroreal,fecemision))";

    /**
     * Has the same columns as marcacion but is kept as a separate table.
     */
    private static final String CREAR_TABLA_REGISTROS_ENTREGAS = "CREATE TABLE marcacion_entregas (id INTEGER PRIMARY KEY AUTOINCREMENT, usuario TEXT,latitud REAL,longitud REAL, fechaalta TEXT, fechaservidor TEXT,integrado INTEGER,comentario TEXT, bateria REAL,tipomarca TEXT)";

    public database(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        // name, factory and version are not passed on; DB_NAME, the default cursor factory and
        // DB_VERSION are used instead.
        super(context, DB_NAME, null, DB_VERSION);
    }

    // Creación de la base de datos
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the file has no schema yet. A later schema change must also go into
        // onUpgrade, or existing installs never get it.
        db.execSQL(CREAR_TABLA_PARAMETROS);
        db.execSQL(CREAR_TABLA_REGISTROS);
        db.execSQL(CREAR_TABLA_NOTAS);
        db.execSQL(CREAR_TABLA_GENERICA);
        db.execSQL(CREAR_TABLA_DETALLE_NOTA);
        db.execSQL(CREAR_TABLA_COMPROBANTES);
        db.execSQL(CREAR_TABLA_REGISTROS_ENTREGAS);
    }

    // Actualización de la versión de base de datos
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldversion, int newversion) {
        // SQLiteOpenHelper calls onUpgrade only when the version rises, so this guard passes on
        // every call it receives.
        if(newversion>oldversion)
        {
            // Installs older than 20 lose all data in these five tables, which are then rebuilt,
            // and get the two delivery tables.
            if (oldversion <20)
            {
                db.execSQL("DROP TABLE IF EXISTS parametros");
                db.execSQL("DROP TABLE IF EXISTS marcacion");
                db.execSQL("DROP TABLE IF EXISTS nota");
                db.execSQL("DROP TABLE IF EXISTS detallenota");
                db.execSQL("DROP TABLE IF EXISTS tablagenerica");
                db.execSQL("DROP TABLE IF EXISTS comprobantes");
                db.execSQL("DROP TABLE IF EXISTS marcacion_entregas");
                db.execSQL(CREAR_TABLA_PARAMETROS);
                db.execSQL(CREAR_TABLA_REGISTROS);
                db.execSQL(CREAR_TABLA_NOTAS);
                db.execSQL(CREAR_TABLA_GENERICA);
                db.execSQL(CREAR_TABLA_DETALLE_NOTA);
                db.execSQL(CREAR_TABLA_COMPROBANTES);
                db.execSQL(CREAR_TABLA_REGISTROS_ENTREGAS);
            }
            else if(oldversion!=20) {
                db.execSQL("DROP TABLE IF EXISTS nota");
                db.execSQL("DROP TABLE IF EXISTS detallenota");
                db.execSQL("DROP TABLE IF EXISTS tablagenerica");
                db.execSQL("DROP TABLE IF EXISTS comprobantes");
                db.execSQL("DROP TABLE IF EXISTS marcacion_entregas");
                // The drops must come first, because CREATE TABLE without IF NOT EXISTS fails on a
                // table that still exists.
                db.execSQL(CREAR_TABLA_NOTAS);
                db.execSQL(CREAR_TABLA_GENERICA);
                db.execSQL(CREAR_TABLA_DETALLE_NOTA);
                db.execSQL(CREAR_TABLA_COMPROBANTES);
                db.execSQL(CREAR_TABLA_REGISTROS_ENTREGAS);
            }
            else {
                // Version 20 keeps parametros and marcacion, rebuilds these three tables and adds
                // the two delivery tables.
                db.execSQL("DROP TABLE IF EXISTS nota");
                db.execSQL("DROP TABLE IF EXISTS tablagenerica");
                db.execSQL("DROP TABLE IF EXISTS detallenota");
                db.execSQL("DROP TABLE IF EXISTS comprobantes");
                db.execSQL("DROP TABLE IF EXISTS marcacion_entregas");

                // A new column in parametros or marcacion needs its own statement in these
                // branches, because only the first one touches those two tables.
                db.execSQL(CREAR_TABLA_NOTAS);
                db.execSQL(CREAR_TABLA_GENERICA);
                db.execSQL(CREAR_TABLA_DETALLE_NOTA);
                db.execSQL(CREAR_TABLA_COMPROBANTES);
                db.execSQL(CREAR_TABLA_REGISTROS_ENTREGAS);
            }

        }
    }
}
