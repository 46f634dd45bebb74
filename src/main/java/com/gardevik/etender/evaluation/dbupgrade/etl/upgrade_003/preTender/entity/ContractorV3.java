/*
 * Describes one contractor column, whose display name indexShowName starts out equal to its index;
 * the constructor leaves sumary and rank unset. getPte builds the column with index and name "pte"
 * and empty strings for the rest.
 */
package com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.preTender.entity;

public class ContractorV3 {
    public String index;
    public String indexShowName;
    public String name;
    public String userId;
    public double sumary;
    public String rank;
    public String companyName;
    public String userName;
    public String phone;

    public ContractorV3(String index, String name, String userId, String companyName, String phone, String userName) {
        this.index = index;
        this.name = name;
        this.userId = userId;
        this.companyName = companyName;
        this.phone = phone;
        this.userName = userName;
        this.indexShowName = index;
    }

    /**
     * 招标获取
     *
     * @return
     */
    public static ContractorV3 getPte() {
        return new ContractorV3("pte", "pte", "", "", "", "");
    }

}
