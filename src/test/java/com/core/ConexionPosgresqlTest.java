/*
 * JUnit tests that run ConexionPosgresql against a live PostgreSQL server and check its success
 * and error results. Before each test, crearTabla opens a fresh connection in db and rebuilds the
 * prueba_conn table. After each test, borrarTabla closes that connection and drops the table from
 * a second one. The tests cover the autocommit setting, plain and prepared queries and updates,
 * generated keys, transaction visibility, cursor cleanup, the error flag and message, and binding
 * of several Java parameter types.
 */
package com.core;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Pruebas contra un PostgreSQL real; PGHOST, PGPORT, PGDATABASE, PGUSER y PGPASSWORD cambian el servidor.
 */
public class ConexionPosgresqlTest {

	/**
	 * Each setting is read once, when the class loads; an unset environment variable falls back to
	 * the literal default.
	 */
	private static final String HOST = ajuste("PGHOST", "127.0.0.1");
	private static final String PUERTO = ajuste("PGPORT", "5432");
	private static final String BASE = ajuste("PGDATABASE", "test");
	private static final String USUARIO = ajuste("PGUSER", "postgres");
	private static final String CLAVE = ajuste("PGPASSWORD", "");

	/**
	 * Holds a new connection for each test; crearTabla opens it and borrarTabla closes it.
	 */
	private ConexionPosgresql db;

	private static String ajuste(String nombre, String porDefecto) {
		String valor = System.getenv(nombre);
		return valor != null ? valor : porDefecto;
	}

	/**
	 * When conectarDB returns false, the connection's own message becomes the assertion text, so a
	 * misconfigured server reports its real error.
	 */
	private static ConexionPosgresql conectar() {
		ConexionPosgresql c = new ConexionPosgresql();
		assertTrue(c.getMensaje(), c.conectarDB(HOST, PUERTO, BASE, USUARIO, CLAVE));
		return c;
	}

	/**
	 * The name is bound as a parameter and id comes from the serial column; the assertion requires
	 * exactly one affected row.
	 */
	private void insertar(String nombre) {
		assertEquals(1, db.executeUpdatePS("INSERT INTO prueba_conn (nombre) VALUES (?)", new Object[] { nombre }));
	}

	/**
	 * count(*) always yields one row, so a single next() reaches it. It takes any connection so a
	 * test can compare what another session sees.
	 */
	private static int contar(ConexionPosgresql c) throws Exception {
		ResultSet rs = c.executeQuery("SELECT count(*) FROM prueba_conn");
		rs.next();
		return rs.getInt(1);
	}

	/** Tras la limpieza no debe quedar ningun cursor guardado en las listas de AbstractConn. */
	private void assertListasVacias() throws Exception {
		// The names must match private fields declared in AbstractConn, or getDeclaredField throws
		// and the test errors.
		for (String lista : new String[] { "rs", "stm", "pStm" }) {
			Field campo = AbstractConn.class.getDeclaredField(lista);
			campo.setAccessible(true);
			assertTrue(lista, ((List<?>) campo.get(db)).isEmpty());
		}
	}

	@Before
	public void crearTabla() throws Exception {
		db = conectar();
		// Dropping first lets CREATE succeed even if an earlier aborted run left the table behind.
		db.executeUpdate("DROP TABLE IF EXISTS prueba_conn");
		db.executeUpdate("CREATE TABLE prueba_conn (id serial PRIMARY KEY, nombre varchar(50))");
		// Autocommit is off, so without this commit other connections, such as the one in the
		// commit test, would not see the table.
		db.commit();
	}

	@After
	public void borrarTabla() throws Exception {
		// Closing db first ends its session and open transaction, releasing its locks so the DROP
		// from the separate connection does not wait on them.
		db.cerrarConn();
		ConexionPosgresql limpieza = conectar();
		limpieza.executeUpdate("DROP TABLE prueba_conn");
		limpieza.commit();
		limpieza.cerrarConn();
	}

	@Test
	public void conectaSinAutoCommitOFallaConMensaje() throws Exception {
		assertFalse(db.isError());
		assertFalse(db.getConn().getAutoCommit());

		ConexionPosgresql otra = new ConexionPosgresql();
		// An unknown database must yield false, set the flag, and put the server's error, which
		// names that database, into the message.
		assertFalse(otra.conectarDB(HOST, PUERTO, "base_que_no_existe", USUARIO, CLAVE));
		assertTrue(otra.isError());
		assertTrue(otra.getMensaje(), otra.getMensaje().contains("base_que_no_existe"));
	}

	@Test
	public void consultaSimpleDevuelveFilas() throws Exception {
		insertar("ana");
		insertar("luis");
		ResultSet rs = db.executeQuery("SELECT nombre FROM prueba_conn ORDER BY id");
		assertFalse(db.isError());
		assertTrue(rs.next());
		assertEquals("ana", rs.getString(1));
		assertTrue(rs.next());
		assertEquals("luis", rs.getString(1));
		assertFalse(rs.next());
	}

	@Test
	public void actualizacionSimpleCuentaFilas() throws Exception {
		insertar("ana");
		insertar("luis");
		assertEquals(2, db.executeUpdate("UPDATE prueba_conn SET nombre = upper(nombre)"));
		ResultSet rs = db.executeQueryPS("SELECT count(*) FROM prueba_conn WHERE nombre = ?", new Object[] { "LUIS" });
		rs.next();
		assertEquals(1, rs.getInt(1));
	}

	@Test
	public void consultaPreparadaAsignaPorPosicion() throws Exception {
		insertar("ana");
		insertar("luis");
		ResultSet rs = db.executeQueryPS("SELECT nombre FROM prueba_conn WHERE nombre <> ? AND id >= ?",
				new Object[] { "ana", 1 });
		assertTrue(rs.next());
		assertEquals("luis", rs.getString(1));
		assertFalse(rs.next());
	}

	@Test
	public void actualizacionPreparadaCuentaFilas() throws Exception {
		insertar("ana");
		insertar("luis");
		assertEquals(1, db.executeUpdatePS("UPDATE prueba_conn SET nombre = ? WHERE nombre = ?", new Object[] { "eva", "ana" }));
		ResultSet rs = db.executeQuery("SELECT nombre FROM prueba_conn ORDER BY id");
		rs.next();
		assertEquals("eva", rs.getString(1));
	}

	@Test
	public void insercionDevuelveClavesGeneradas() throws Exception {
		ResultSet claves = db.executeUpdatePSGeneratedKeys("INSERT INTO prueba_conn (nombre) VALUES (?)",
				new Object[] { "ana" }, new String[] { "id" });
		assertTrue(claves.next());
		ResultSet rs = db.executeQueryPS("SELECT id FROM prueba_conn WHERE nombre = ?", new Object[] { "ana" });
		rs.next();
		assertEquals(rs.getInt(1), claves.getInt("id"));
	}

	@Test
	public void commitSeVeDesdeOtraConexionYRollbackDeshace() throws Exception {
		ConexionPosgresql otra = conectar();
		insertar("ana");
		// The insert is not committed yet, so the other session counts 0; after commit it counts
		// 1. The rolled-back "luis" leaves both sessions at 1.
		assertEquals(0, contar(otra));
		db.commit();
		assertEquals(1, contar(otra));

		insertar("luis");
		db.rollback();
		assertEquals(1, contar(db));
		assertEquals(1, contar(otra));
		otra.cerrarConn();
	}

	@Test
	public void cerrarCursoresDejaLaConexionAbierta() throws Exception {
		ResultSet rs = db.executeQuery("SELECT 1");
		ResultSet rsPS = db.executeQueryPS("SELECT ?", new Object[] { 1 });
		Statement stm = rs.getStatement();
		Statement pStm = rsPS.getStatement();
		// Closes the plain and prepared statements and their result sets and empties the tracking
		// lists. The connection must stay open; contar proves it still works, and the table is
		// empty.
		assertTrue(db.cerrarCursores());
		assertTrue(rs.isClosed() && rsPS.isClosed() && stm.isClosed() && pStm.isClosed());
		assertListasVacias();
		assertFalse(db.getConn().isClosed());
		assertEquals(0, contar(db));
	}

	@Test
	public void cerrarConnCierraCursoresYConexion() throws Exception {
		ResultSet rs = db.executeQueryPS("SELECT ?", new Object[] { 1 });
		Statement pStm = rs.getStatement();
		// Unlike cerrarCursores, this also closes the connection itself.
		assertTrue(db.cerrarConn());
		assertTrue(rs.isClosed() && pStm.isClosed() && db.getConn().isClosed());
		assertListasVacias();
	}

	@Test
	public void erroresMarcanElFlagYElMensaje() throws Exception {
		// A failed statement aborts the PostgreSQL transaction, so each error case needs a
		// rollback before the next statement can run.
		assertNull(db.executeQuery("SELECT * FROM tabla_que_no_existe"));
		assertTrue(db.isError());
		assertTrue(db.getMensaje(), db.getMensaje().contains("tabla_que_no_existe"));
		db.rollback();

		assertEquals(-1, db.executeUpdate("UPDATE tabla_que_no_existe SET x = 1"));
		assertTrue(db.isError());
		assertNotNull(db.getMensaje());
		db.rollback();

		// Two placeholders but one value gives -1. The next successful query clears isError, so
		// the flag reflects only the latest call.
		assertEquals(-1, db.executeUpdatePS("INSERT INTO prueba_conn (id, nombre) VALUES (?, ?)", new Object[] { 1 }));
		assertTrue(db.isError());
		assertEquals(0, contar(db));
		assertFalse(db.isError());
	}

	@Test
	public void asignaCadaTipoDeParametro() throws Exception {
		// A TEMP table belongs to the session and disappears when db closes, so borrarTabla does
		// not drop it.
		db.executeUpdate("CREATE TEMP TABLE tipos (texto varchar(20), entero int, caracter char(1), marca timestamp, "
				+ "fecha date, decimal numeric(10,2), real real, doble double precision, largo bigint, corto smallint, "
				+ "lector text, nulo varchar(5))");
		Calendar dia = Calendar.getInstance();
		// clear() zeroes seconds and milliseconds; only the date part is checked.
		dia.clear();
		dia.set(2024, Calendar.MARCH, 15, 13, 45);
		Timestamp marca = Timestamp.valueOf("2024-03-15 13:45:30");
		// One value per column, each a different Java type, with null last: String, Integer,
		// Character, Timestamp, java.util.Date, BigDecimal, Float, Double, Long, Short and Reader.
		Object[] valores = { "hola", 7, 'x', marca, dia.getTime(), new BigDecimal("12.34"), 1.5f, 2.25d, 9000000000L,
				(short) 3, new StringReader("texto largo"), null };
		assertEquals(1, db.executeUpdatePS("INSERT INTO tipos VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", valores));

		ResultSet rs = db.executeQuery("SELECT * FROM tipos");
		assertTrue(rs.next());
		assertEquals("hola", rs.getString(1));
		assertEquals(7, rs.getInt(2));
		// The Character sent for char(1) reads back as a one-letter string.
		assertEquals("x", rs.getString(3));
		assertEquals(marca, rs.getTimestamp(4));
		// Comparing toString checks only year, month and day, independent of the time-of-day
		// inside the Date.
		assertEquals("2024-03-15", rs.getDate(5).toString());
		assertEquals(new BigDecimal("12.34"), rs.getBigDecimal(6));
		// A delta of 0 works because 1.5 and 2.25 are exact in binary floating point.
		assertEquals(1.5f, rs.getFloat(7), 0);
		assertEquals(2.25d, rs.getDouble(8), 0);
		assertEquals(9000000000L, rs.getLong(9));
		assertEquals(3, rs.getShort(10));
		assertEquals("texto largo", rs.getString(11));
		assertNull(rs.getString(12));
	}
}
