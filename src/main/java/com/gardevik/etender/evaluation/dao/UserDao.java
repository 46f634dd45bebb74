/*
 * Reads and writes User records in the main JsonDB store rather than the per-project one. Each
 * method asks the service for the main template on every call and treats a null template as no
 * store, so it returns the input unchanged, returns null or does nothing. Email lookups go through
 * a JXPath query whose value is quoted by toJxLiteral rather than spliced in raw.
 */
package com.gardevik.etender.evaluation.dao;

import com.gardevik.etender.common.jsondb.JsonDBTemplate;
import com.gardevik.etender.evaluation.domain.User;
import com.gardevik.etender.evaluation.jsondb.JsonDBService;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class UserDao {
	
	private final JsonDBService jsonDBService;
	public static final String TABLE_NAME = "User";

	// constructor injection
	public UserDao(JsonDBService jsonDBService) {
		this.jsonDBService = jsonDBService;

	}

	public List<User> save(List<User> inserts) {
		JsonDBTemplate dbConnection = jsonDBService.getMainJsonDBTemplate();
		if (dbConnection != null && inserts != null) {
			dbConnection.upsert(inserts, User.class);
		}
		return inserts;
	}

	public User save(User insert) {
		JsonDBTemplate dbConnection = jsonDBService.getMainJsonDBTemplate();
		if (dbConnection != null && insert != null) {
			dbConnection.upsert(insert);
		}
		return insert;
	}

	public User findById(String id) {
		JsonDBTemplate dbConnection = jsonDBService.getMainJsonDBTemplate();
		if (dbConnection != null) {
			return dbConnection.findById(id, User.class);
		}
		return null;
	}

	public User findByEmail(String email) {
		JsonDBTemplate dbConnection = jsonDBService.getMainJsonDBTemplate();
		String jxQuery = String.format("/.[email=%s]", toJxLiteral(email));
		if (dbConnection != null) {
			return dbConnection.findOne(jxQuery, User.class);
		}
		return null;
	}

	public List<User> findAll() {
		JsonDBTemplate dbConnection = jsonDBService.getMainJsonDBTemplate();
		if (dbConnection != null) {
			return dbConnection.findAll(User.class);
		}
		return null;
	}

	public void deleteAll() {
		JsonDBTemplate dbConnection = jsonDBService.getMainJsonDBTemplate();
		if (dbConnection != null) {
			// Dropping and recreating empties the collection but leaves it in place for later
			// writes.
			dbConnection.dropCollection(User.class);
			dbConnection.createCollection(User.class);
		}
	}

	/**
	 * Quotes a value as an XPath string literal. With no single quote it uses single quotes, and
	 * with no double quote it uses double quotes, so O'Brien becomes "O'Brien". Otherwise it
	 * builds concat with each ' as a double-quoted piece, so a'b"c gives concat('a',"'",'b"c'). A
	 * null value becomes the text null.
	 */
	private static String toJxLiteral(String value) {
		String text = String.valueOf(value);
		if (text.indexOf('\'') < 0) {
			return "'" + text + "'";
		}
		if (text.indexOf('"') < 0) {
			return "\"" + text + "\"";
		}
		return "concat('" + text.replace("'", "',\"'\",'") + "')";
	}
}
