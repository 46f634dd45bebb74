/*
 * Groups seventeen empty static nested classes whose only content is annotation metadata: each
 * pairs a jsondb @Document collection name and schema version 1.0 with a @JsonDbUpgradeClass entry
 * giving one table type, an upgrade collection name and an id scheme. The two names often differ
 * in case or wording, so code reading these classes must take the name from the annotation it
 * actually needs. @JsonDbUpgradeClass is runtime-retained, so its values can be read from these
 * class objects.
 */
package com.gardevik.etender.evaluation.upgradedomain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import io.jsondb.annotation.Document;

// Marker classes describing the jsondb collections handled by the upgrade.
public class UpgradeBaseObject {
    @JsonIgnoreProperties(ignoreUnknown = true)
    @Document(collection = "project", schemaVersion = "1.0")
    @JsonDbUpgradeClass(tableType = JsonDbUpgradeClass.TableType.MAIN, collection = "Project", idType = JsonDbUpgradeClass.IdType.INC)
    public static class Project {
    }

    /**
     * Document name "Billitem" and upgrade name "BillItem" differ only in letter case.
     */
    @Document(collection = "Billitem", schemaVersion = "1.0")
    @JsonDbUpgradeClass(tableType = JsonDbUpgradeClass.TableType.PROJECT, collection = "BillItem", idType = JsonDbUpgradeClass.IdType.INC)
    public static class BillItem {
    }

    /**
     * DEFAULT id scheme with defaultId equal to the collection name; the config, ShowCol,
     * ShowCont, OrderCols and BillMark entries follow the same pattern.
     */
    @Document(collection = "EvaluationAccuracy", schemaVersion = "1.0")
    @JsonDbUpgradeClass(tableType = JsonDbUpgradeClass.TableType.PROJECT, collection = "EvaluationAccuracy",
            idType = JsonDbUpgradeClass.IdType.DEFAULT, defaultId = "EvaluationAccuracy")
    public static class EvaluationAccuracy {
    }

    @Document(collection = "EvaluationConfig", schemaVersion = "1.0")
	@JsonDbUpgradeClass(tableType = JsonDbUpgradeClass.TableType.PROJECT, collection = "EvaluationConfig",
			idType = JsonDbUpgradeClass.IdType.DEFAULT, defaultId = "EvaluationConfig")
    public static class EvaluationConfig {
    }

    @Document(collection = "OrderConfig", schemaVersion = "1.0")
	@JsonDbUpgradeClass(tableType = JsonDbUpgradeClass.TableType.PROJECT, collection = "OrderConfig",
			idType = JsonDbUpgradeClass.IdType.DEFAULT, defaultId = "OrderConfig")
    public static class OrderConfig {
    }

    @Document(collection = "ShowCol", schemaVersion = "1.0")
	@JsonDbUpgradeClass(tableType = JsonDbUpgradeClass.TableType.PROJECT, collection = "ShowCol",
			idType = JsonDbUpgradeClass.IdType.DEFAULT, defaultId = "ShowCol")
    public static class ShowCol {
    }

    @Document(collection = "ShowCont", schemaVersion = "1.0")
	@JsonDbUpgradeClass(tableType = JsonDbUpgradeClass.TableType.PROJECT, collection = "ShowCont",
			idType = JsonDbUpgradeClass.IdType.DEFAULT, defaultId = "ShowCont")
    public static class ShowCont {
    }

    /**
     * MAIN table like Project, but with no id scheme (NONE).
     */
    @Document(collection = "user", schemaVersion = "1.0")
	@JsonDbUpgradeClass(tableType = JsonDbUpgradeClass.TableType.MAIN, collection = "User",
			idType = JsonDbUpgradeClass.IdType.NONE)
    public static class User {
    }

    /**
     * The document name "userdetail" and the upgrade name "UserDetailRowData" differ in wording,
     * not just case.
     */
    @Document(collection = "userdetail", schemaVersion = "1.0")
	@JsonDbUpgradeClass(tableType = JsonDbUpgradeClass.TableType.PROJECT, collection = "UserDetailRowData",
			idType = JsonDbUpgradeClass.IdType.INC)
    public static class UserDetailRowData {
    }

    @Document(collection = "BillItemLog", schemaVersion = "1.0")
	@JsonDbUpgradeClass(tableType = JsonDbUpgradeClass.TableType.PROJECT, collection = "BillItemLog",
			idType = JsonDbUpgradeClass.IdType.INC)
    public static class BillItemLog {
    }

    /**
     * The only DEFAULT entry without an explicit defaultId, so it takes the value declared as the
     * annotation's default.
     */
    @Document(collection = "ComparePrices", schemaVersion = "1.0")
	@JsonDbUpgradeClass(tableType = JsonDbUpgradeClass.TableType.MUTIROUND, collection = "ComparePrices",
			idType = JsonDbUpgradeClass.IdType.DEFAULT)
    public static class ComparePrices {
    }

    /**
     * MutiRounds sits under PROJECT rather than MUTIROUND and numbers its ids with INC.
     */
    @Document(collection = "MutiRounds", schemaVersion = "1.0")
	@JsonDbUpgradeClass(tableType = JsonDbUpgradeClass.TableType.PROJECT, collection = "MutiRounds",
			idType = JsonDbUpgradeClass.IdType.INC)
    public static class MutiRounds {
    }

    @Document(collection = "OrderCols", schemaVersion = "1.0")
	@JsonDbUpgradeClass(tableType = JsonDbUpgradeClass.TableType.MUTIROUND, collection = "OrderCols",
			idType = JsonDbUpgradeClass.IdType.DEFAULT, defaultId = "OrderCols")
    public static class OrderCols {
    }

    @Document(collection = "BaseBillRecord", schemaVersion = "1.0")
	@JsonDbUpgradeClass(tableType = JsonDbUpgradeClass.TableType.PROJECT, collection = "BaseBillRecord",
			idType = JsonDbUpgradeClass.IdType.NONE)
    public static class BaseBillRecord {
    }

    /**
     * UserBillRecord, UserInfo, ComparePrices, OrderCols and BillMark are the five MUTIROUND
     * entries; the first two assign no ids.
     */
    @Document(collection = "UserBillRecord", schemaVersion = "1.0")
	@JsonDbUpgradeClass(tableType = JsonDbUpgradeClass.TableType.MUTIROUND, collection = "UserBillRecord",
			idType = JsonDbUpgradeClass.IdType.NONE)
    public static class UserBillRecord {
    }

	@Document(collection = "UserInfo", schemaVersion = "1.0")
	@JsonDbUpgradeClass(tableType = JsonDbUpgradeClass.TableType.MUTIROUND, collection = "UserInfo",
			idType = JsonDbUpgradeClass.IdType.NONE)
    public static class UserInfo {
    }

    @Document(collection = "BillMark", schemaVersion = "1.0")
	@JsonDbUpgradeClass(tableType = JsonDbUpgradeClass.TableType.MUTIROUND, collection = "BillMark",
			idType = JsonDbUpgradeClass.IdType.DEFAULT, defaultId = "BillMark")
    public static class BillMark {
    }
}
