/*
 * Wraps one JDBC connection and runs plain or parameterized SQL, reporting failures through an
 * error flag and message instead of exceptions. The connection comes from setConn, which the
 * subclass calls when it connects. Query methods and the generated-keys method record their
 * statements and result sets in lists and leave them open so the caller can read rows. Those stay
 * open until cerrarCursores or cerrarConn closes them. Update methods close their own statement,
 * and commit and rollback rethrow wrapped exceptions.
 */
package com.core;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class AbstractConn {
	
	/**
	 * Every execute method uses this, so it must be set first; with none set, the
	 * NullPointerException is caught and reported as an error.
	 */
	private Connection conn;
	/**
	 * Statements and result sets handed to callers are kept here so cerrarCursores or cerrarConn
	 * can close them later, rather than the method that opened them.
	 */
	private List<Statement> stm = new ArrayList<Statement>();
	private List<ResultSet> rs = new ArrayList<ResultSet>();
	private List<PreparedStatement> pStm = new ArrayList<PreparedStatement>();
	/**
	 * Message of the last exception; success does not clear it, so read it only when isError is
	 * true.
	 */
	private String mensaje;
	/**
	 * Each execute and close method sets this to false on success and true on failure, so it
	 * reflects only the latest such call.
	 */
	private boolean error;

	public boolean isError() {
		return this.error;
	}

	protected void setError(boolean error) {
		this.error = error;
	}

	public Connection getConn() {
		return conn;
	}

	public void setConn(Connection conn) {
		try {			
			this.conn = conn;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public String getMensaje() {
		return mensaje;
	}

	protected void setMensaje(String mensaje) {
		this.mensaje = mensaje;
	}
	
	/**
	 * Closes result sets first, then plain and prepared statements, then the connection; a failure
	 * closing one cursor is ignored so the rest still close, and only an error from the connection
	 * itself sets the error flag.
	 */
	public boolean cerrarConn() {

		try {
			// Metodos de cierre de cursores
			
			if (rs != null) {
				for (int i = 0; i < rs.size(); i++) {
					try {
						rs.get(i).close();
					} catch (Exception ex) {
					}
				}
				// Emptying the list keeps a later close call from touching objects already closed.
				rs.clear();
			}

			if (stm != null) {
				for (int i = 0; i < stm.size(); i++) {
					try {
						stm.get(i).close();
					} catch (Exception ex) {
					}
				}
				stm.clear();
			}
			if (pStm != null) {
				for (int i = 0; i < pStm.size(); i++) {
					try {
						pStm.get(i).close();
					} catch (Exception ex) {
					}
				}
				pStm.clear();
			}

			// Metodo de cierre de Conexion
			if (conn != null && !conn.isClosed()) {
				conn.close();
			}
			
			error = false;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			mensaje = e.getMessage();
			error = true;
			return false;
		}

	}

	/**
	 * Same cursor cleanup as cerrarConn but keeps the connection open, so it can release cursors
	 * between batches of work.
	 */
	public boolean cerrarCursores() {

		try {
			// Metodos de cierre de cursores
			
			if (rs != null) {
				for (int i = 0; i < rs.size(); i++) {
					try {
						rs.get(i).close();
					} catch (Exception ex) {
					}
				}
				rs.clear();
			}

			if (stm != null) {
				for (int i = 0; i < stm.size(); i++) {
					try {
						stm.get(i).close();
					} catch (Exception ex) {
					}
				}
				stm.clear();
			}
			if (pStm != null) {
				for (int i = 0; i < pStm.size(); i++) {
					try {
						pStm.get(i).close();
					} catch (Exception ex) {
					}
				}
				pStm.clear();
			}
			
			error = false;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			mensaje = e.getMessage();
			error = true;
			return false;
		}

	}

	/**
	 * Both the statement and the result set are recorded and left open because the caller reads
	 * the rows; on failure it returns null with the error flag set.
	 */
	public ResultSet executeQuery(String query) {
		try {
			Statement stmTmp = conn.createStatement();
			stm.add(stmTmp);
			ResultSet rsTmp = stmTmp.executeQuery(query);

			rs.add(rsTmp);
			error = false;

			return rsTmp;

		} catch (Exception e) {
			e.printStackTrace();
			mensaje = e.getMessage();
			error = true;

			return null;
		}
	}

	/**
	 * Returns the affected row count, or -1 on failure; the statement is not recorded and is
	 * closed in finally on both paths.
	 */
	public int executeUpdate(String query) {
		int filas = -1;

		Statement stmTmp = null;
		try {

			stmTmp = conn.createStatement();
			filas = stmTmp.executeUpdate(query);

			error = false;

			return filas;

		} catch (Exception e) {
			e.printStackTrace();
			mensaje = e.getMessage();
			error = true;
			return -1;

		} finally {

			// Close failures are ignored, including when createStatement failed and stmTmp is
			// still null.
			try {
				stmTmp.close();
			} catch (Exception e) {
			}

		}
	}

	/**
	 * The statement is recorded before binding, so cerrarCursores closes it even when binding or
	 * execution fails.
	 */
	public ResultSet executeQueryPS(String query, Object[] parametros) {
		PreparedStatement pStmTmp = null;

		try {

			pStmTmp = conn.prepareStatement(query);
			pStm.add(pStmTmp);
			asignarValoresParametros(pStmTmp, parametros);
			ResultSet rsTmp = pStmTmp.executeQuery();

			error = false;

			rs.add(rsTmp);

			return rsTmp;

		} catch (Exception e) {
			e.printStackTrace();
			mensaje = e.getMessage();
			error = true;
			return null;
		}
	}

	/**
	 * Like executeUpdate but with bound parameters; -1 marks failure, since a row count is never
	 * negative.
	 */
	public int executeUpdatePS(String query, Object[] parametros) {
		int filas = -1;

		PreparedStatement pStmTmp = null;
		try {

			pStmTmp = conn.prepareStatement(query);

			asignarValoresParametros(pStmTmp, parametros);
			filas = pStmTmp.executeUpdate();

			error = false;

			return filas;

		} catch (Exception e) {
			e.printStackTrace();
			mensaje = e.getMessage();
			error = true;
			return -1;

		} finally {

			try {
				pStmTmp.close();
			} catch (Exception e) {
			}

		}

	}

	/**
	 * Runs the update and returns the generated values of the named columns, for example {"id"}
	 * gives a one-column result set; statement and keys are recorded and left open.
	 */
	public ResultSet executeUpdatePSGeneratedKeys(String query, Object[] parametros, String[] listadoColumnas) {
		PreparedStatement pStmTmp = null;
		try {

			pStmTmp = conn.prepareStatement(query, listadoColumnas);
			pStm.add(pStmTmp);

			asignarValoresParametros(pStmTmp, parametros);
			pStmTmp.executeUpdate();

			ResultSet rsTmp = pStmTmp.getGeneratedKeys();

			error = false;

			rs.add(rsTmp);

			return rsTmp;

		} catch (Exception e) {
			e.printStackTrace();
			mensaje = e.getMessage();
			error = true;
			return null;

		}

	}

	/**
	 * Binds each element to the placeholder at the same position, picking the setter by runtime
	 * type; JDBC indexes start at 1, so element 0 fills the first ?. A null element matches no
	 * instanceof test and goes to setObject.
	 */
	private PreparedStatement asignarValoresParametros(PreparedStatement pStmParam, Object[] parametros)
			throws Exception {

		for (int j = 0; j < parametros.length; j++) {

			if (parametros[j] instanceof String) {
				pStmParam.setString(j + 1, (String) parametros[j]);
			} else if (parametros[j] instanceof Integer) {
				pStmParam.setInt(j + 1, (Integer) parametros[j]);
			} else if (parametros[j] instanceof Character) {
				pStmParam.setString(j + 1, ((Character) parametros[j]).toString());
			} else if (parametros[j] instanceof Timestamp) {
				pStmParam.setTimestamp(j + 1, (Timestamp) parametros[j]);
			} else if (parametros[j] instanceof Date) {
				pStmParam.setDate(j + 1,
						parametros[j] != null ? new java.sql.Date(((java.util.Date) parametros[j]).getTime()) : null);
			} else if (parametros[j] instanceof BigDecimal) {
				pStmParam.setBigDecimal(j + 1, (BigDecimal) parametros[j]);
			} else if (parametros[j] instanceof Float) {
				pStmParam.setFloat(j + 1, (Float) parametros[j]);
			} else if (parametros[j] instanceof Double) {
				pStmParam.setDouble(j + 1, (Double) parametros[j]);
			} else if (parametros[j] instanceof Long) {
				pStmParam.setLong(j + 1, (Long) parametros[j]);
			} else if (parametros[j] instanceof Short) {
				pStmParam.setShort(j + 1, (Short) parametros[j]);
			} else if (parametros[j] instanceof StringReader) {
				pStmParam.setCharacterStream(j + 1, (StringReader) parametros[j]);
			} else {
				pStmParam.setObject(j + 1, parametros[j]);
			}
		}

		return pStmParam;
	}

	/**
	 * Needed after updates because the PostgreSQL subclass turns auto-commit off; errors are
	 * rethrown wrapped and not recorded in the error flag.
	 */
	public void commit() throws Exception {
		try {
			conn.commit();
		} catch (Exception e) {
			throw new Exception(e);
		}
	}

	public void rollback() throws Exception {
		try {
			conn.rollback();
		} catch (Exception e) {
			throw new Exception(e);
		}
	}
}
