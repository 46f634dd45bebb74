/*
 * Request body for saving a price comparison round, pairing the round with the users taking part;
 * both fields stay null until set through the setters.
 */
package com.gardevik.etender.evaluation.web.rest.vm;

import com.gardevik.etender.evaluation.domain.MutiRounds;
import com.gardevik.etender.evaluation.domain.UserInfo;

import java.util.List;

/**
 * 保存价格对比轮次: 轮次对象及参与对比的投标人
 */
public class PriceCompareRoundsVM {

    private MutiRounds mutiRounds;

    private List<UserInfo> userInfos;

    public MutiRounds getMutiRounds() {
        return mutiRounds;
    }

    public void setMutiRounds(MutiRounds mutiRounds) {
        this.mutiRounds = mutiRounds;
    }

    public List<UserInfo> getUserInfos() {
        return userInfos;
    }

    public void setUserInfos(List<UserInfo> userInfos) {
        this.userInfos = userInfos;
    }
}
