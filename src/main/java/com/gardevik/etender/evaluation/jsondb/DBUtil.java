/*
 * Lists the entity classes that make up three groups of JsonDB collections: the main database, a
 * per-project database and a per-round database. It also creates a collection only when it is not
 * there yet. Each init method builds a new mutable HashSet on every call, so a caller can change
 * its set without affecting later calls.
 */
package com.gardevik.etender.evaluation.jsondb;

import com.gardevik.etender.common.jsondb.JsonDBTemplate;
import com.gardevik.etender.evaluation.domain.BaseBillRecord;
import com.gardevik.etender.evaluation.domain.BillItemLog;
import com.gardevik.etender.evaluation.domain.BillMark;
import com.gardevik.etender.evaluation.domain.Billitem;
import com.gardevik.etender.evaluation.domain.ComparePrices;
import com.gardevik.etender.evaluation.domain.DBInfo;
import com.gardevik.etender.evaluation.domain.ETLDTO;
import com.gardevik.etender.evaluation.domain.EvaluationAccuracy;
import com.gardevik.etender.evaluation.domain.ID;
import com.gardevik.etender.evaluation.domain.MutiRounds;
import com.gardevik.etender.evaluation.domain.OrderCols;
import com.gardevik.etender.evaluation.domain.Project;
import com.gardevik.etender.evaluation.domain.User;
import com.gardevik.etender.evaluation.domain.UserBillRecord;
import com.gardevik.etender.evaluation.domain.UserDetailRowData;
import com.gardevik.etender.evaluation.domain.UserInfo;
import com.google.common.collect.Sets;

import java.util.Set;

public class DBUtil {

	public static Set<Class<?>> initMainProjectCollecion() {
		Set<Class<?>> ret = Sets.newHashSet();
		// ID.class is in all three sets, so every database tier gets its own ID collection.
		ret.add(ID.class);
		ret.add(DBInfo.class);
		ret.add(ETLDTO.class);
		// The main database holds Project, and JsonDBService reads a project's dbPath from it by
		// id.
		ret.add(Project.class);
		ret.add(User.class);
		return ret;
	}

	public static Set<Class<?>> initProjectCollecion() {
		Set<Class<?>> ret = Sets.newHashSet();
		ret.add(ID.class);
		// Bill items, their logs, accuracy, user detail rows and base records live per project,
		// next to MutiRounds.
		ret.add(Billitem.class);
		ret.add(BillItemLog.class);
		ret.add(EvaluationAccuracy.class);
		ret.add(UserDetailRowData.class);
		ret.add(BaseBillRecord.class);
		ret.add(MutiRounds.class);
		return ret;
	}

	public static Set<Class<?>> initMutiRoundCollecion() {
		Set<Class<?>> ret = Sets.newHashSet();
		ret.add(ID.class);
		// User info, marks, user bill records, price comparisons and column order are kept per
		// round.
		ret.add(UserInfo.class);
		ret.add(BillMark.class);
		ret.add(UserBillRecord.class);
		ret.add(ComparePrices.class);
		ret.add(OrderCols.class);
		return ret;
	}

	/**
	 * Checking existence first makes repeated calls harmless, because an existing collection is
	 * left untouched.
	 */
	public static void createCollection(JsonDBTemplate dbConnection, Class<?> beanClass) {
		if (!dbConnection.collectionExists(beanClass)) {
			dbConnection.createCollection(beanClass);
		}
	}
}
