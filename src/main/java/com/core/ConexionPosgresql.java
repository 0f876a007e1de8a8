/*
 * Opens a PostgreSQL connection from host, port and database name for the inherited query methods,
 * reporting failure through the error flag and message.
 */
package com.core;

import java.sql.DriverManager;
import java.util.Properties;

public class ConexionPosgresql extends AbstractConn {
    
	public boolean conectarDB(String p_host, String p_port, String p_sid, String p_user, String p_password) {
		try {

			String url = "jdbc:postgresql://" + p_host + ":" + p_port + "/" + p_sid;
			Properties props = new Properties();
			props.setProperty("user", p_user);
			props.setProperty("password", p_password);
			super.setConn(DriverManager.getConnection(url, props));
			// With auto-commit off, changes persist only after commit().
			super.getConn().setAutoCommit(false);
			
			super.setError(false);

			return true;

		} catch (Exception e) {
			e.printStackTrace();

			super.setMensaje(e.getMessage());
			super.setError(true);
			return false;
		}

	}
}
