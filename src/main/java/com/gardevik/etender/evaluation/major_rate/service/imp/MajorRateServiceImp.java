/*
 * Builds the major rate table for a project: bill items are grouped by trade code and unit, and
 * each group records the lowest and highest markup rate, either per price source or as a single
 * value. doGroupMajorRate picks a flow from the parameters. Each flow builds a BaseRowData from
 * the saved trade codes and bill items. It then folds rates from the "pte" bill price file, from
 * each round user's contractor file, or from both into the groups. Finally dealMajorRate sorts the
 * rows, inserts parent headings and saves the list through majorRateFileService.
 */
package com.gardevik.etender.evaluation.major_rate.service.imp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.util.DataUtil;
import com.gardevik.etender.evaluation.common.files.StaticFileHandle;
import com.gardevik.etender.evaluation.domain.MutiRounds;
import com.gardevik.etender.evaluation.domain.UserInfo;
import com.gardevik.etender.evaluation.dto.ProjectMutiContractorDTO;
import com.gardevik.etender.evaluation.etl.JsonFileReader;
import com.gardevik.etender.evaluation.major_rate.dto.MajorRate;
import com.gardevik.etender.evaluation.major_rate.dto.MajorRateBillItemDto;
import com.gardevik.etender.evaluation.major_rate.dto.TradeCodeDto;
import com.gardevik.etender.evaluation.major_rate.service.BillItemFileService;
import com.gardevik.etender.evaluation.major_rate.service.MajorRateFileService;
import com.gardevik.etender.evaluation.major_rate.service.MajorRateService;
import com.gardevik.etender.evaluation.major_rate.service.TradeCodeFileService;
import com.gardevik.etender.evaluation.mutiRounds.MutiRoundsService;
import com.gardevik.etender.evaluation.preTender.entity.BaseBillPrice;
import com.gardevik.etender.evaluation.service.EvaluationAccuracyService;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.compress.utils.Lists;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

/**
 * 大指标
 *
 */
@Service
public class MajorRateServiceImp implements MajorRateService {
    private Logger logger = LoggerFactory.getLogger(getClass());

    private final TradeCodeFileService tradeCodeFileService;
    private final BillItemFileService billItemFileService;
    private final StaticFileHandle staticFileHandle;
    /**
     * Separator between the lower and upper bound inside one rate cell, e.g. "3.00~7.00"; a cell
     * without it holds a single value.
     */
    public final static String SPLITER = "~";
    private final MutiRoundsService mutiRoundsService;
    private final MajorRateFileService majorRateFileService;
    private final EvaluationAccuracyService tenderAccuracyService;

    public MajorRateServiceImp(MajorRateFileService majorRateFileService, TradeCodeFileService tradeCodeService, BillItemFileService billItemFileService,
                               StaticFileHandle staticFileHandle, MutiRoundsService mutiRoundsService, EvaluationAccuracyService tenderAccuracyService) {
        this.majorRateFileService = majorRateFileService;
        this.tradeCodeFileService = tradeCodeService;
        this.billItemFileService = billItemFileService;
        this.staticFileHandle = staticFileHandle;
        this.mutiRoundsService = mutiRoundsService;
        this.tenderAccuracyService = tenderAccuracyService;
    }

    /**
     * Chooses the flow in doGroupMajorRate. ALL and PTE rebuild the rows from scratch. MUTIROUND
     * updates the saved rows for one user of one round.
     */
    public enum MajorRateType {
        ALL, PTE, MUTIROUND;
    }

    /**
     * Input for doGroupMajorRate. The two-argument constructor is enough for ALL and PTE, while
     * MUTIROUND also reads roundId and email.
     */
    public static class MajorRateParms {
        private int projectId;
        private MajorRateType majorRateType;
        private int roundId;//对某一轮用户的某一个用户的数据处理
        /**
         * For MUTIROUND, only the user of the round whose email equals this value is recalculated;
         * a null matches only a user with a null email.
         */
        private String email;
        private List<UserInfo> userInfos;

        public MajorRateParms(int projectId, MajorRateType majorRateType) {
            this.projectId = projectId;
            this.majorRateType = majorRateType;
        }

        public MajorRateParms(int projectId, MajorRateType majorRateType, int roundId, String email) {
            this.projectId = projectId;
            this.majorRateType = majorRateType;
            this.roundId = roundId;
            this.email = email;
        }

        public MajorRateParms(int projectId, MajorRateType majorRateType, int roundId, List<UserInfo> userInfos) {
            this.projectId = projectId;
            this.majorRateType = majorRateType;
            this.roundId = roundId;
            this.userInfos = userInfos;
        }

        public int getProjectId() {
            return projectId;
        }

        public void setProjectId(int projectId) {
            this.projectId = projectId;
        }

        public MajorRateType getMajorRateType() {
            return majorRateType;
        }

        public void setMajorRateType(MajorRateType majorRateType) {
            this.majorRateType = majorRateType;
        }

        public int getRoundId() {
            return roundId;
        }

        public void setRoundId(int roundId) {
            this.roundId = roundId;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public List<UserInfo> getUserInfos() {
            return userInfos;
        }

        public void setUserInfos(List<UserInfo> userInfos) {
            this.userInfos = userInfos;
        }
    }

    @Override
    public List<MajorRate> findMajorRateData(int projectId) {
        // Returns the rows as saved by the last doGroupMajorRate run, including the empty parent
        // heading rows.
        return majorRateFileService.findAll(projectId);
    }

    /**
     * 生成最大最少数据
     *
     * @param parms
     */
    @Override
    public void doGroupMajorRate(MajorRateParms parms) {
        // Only IOException is caught here, so a NumberFormatException from parsing a stored rate
        // in min or max reaches the caller.
        try {
            switch (parms.getMajorRateType()) {
                case ALL:
                    doClcAll(parms);
                    break;
                case PTE:
                    doClcPte(parms);
                    break;
                case MUTIROUND:
                    doClcUserData(parms);
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
            logger.error(e.getMessage());
        }
    }

    private void doClcUserData(MajorRateParms parms) {
        // isNew is false, so saved rows and their rate cells from other users and "pte" are
        // reused, and only this user's cells are replaced.
        BaseRowData baseData = loadBaseData(parms.projectId, false);
        if (baseData != null) {//此时处理一下历史数据
            // If the round is not found, no user is processed, but dealMajorRate still runs and
            // saves the reloaded rows.
            filterUserData(mutiRoundsService.findById(parms.projectId, parms.roundId), parms, baseData);
            dealMajorRate(parms, baseData);
        }
    }

    private void filterUserData(MutiRounds mutiRound, MajorRateParms parms, BaseRowData baseData) {
        if (mutiRound != null) {
            List<UserInfo> userInfos = mutiRoundsService.findAllUserInfos(parms.projectId, mutiRound.getId());
            if (userInfos != null) {
                userInfos.forEach(userInfo -> {
                    try {
                        // Other users in the round are skipped, so at most the matching users'
                        // cells change.
                        if (Objects.equals(userInfo.getEmail(), parms.getEmail())) {
                            clcUserData(parms, baseData, mutiRound.getId(), userInfo);
                        }
                    } catch (IOException e) {
                        logger.error(e.getMessage());
                    }
                });
            }
        }

    }

    private void doClcAll(MajorRateParms parms) throws IOException {
        // The rows are rebuilt with empty rate data, so every cell is recalculated from the files:
        // "pte" first, then every user of every round.
        BaseRowData baseData = loadBaseData(parms.projectId, true);
        if (baseData != null) {
//求单位上界下界
            clcPteData(parms, baseData);
            List<MutiRounds> mutiRounds = mutiRoundsService.findByNormal(parms.projectId);
            if (mutiRounds != null) {
                mutiRounds.forEach(mutiRound -> {
                    List<UserInfo> userInfos = mutiRoundsService.findAllUserInfos(parms.projectId, mutiRound.getId());
                    if (userInfos != null) {
                        userInfos.forEach(userInfo -> {
                            try {
                                // A failure reading one user's file is logged and skipped, and the
                                // remaining users and the final save still go ahead.
                                clcUserData(parms, baseData, mutiRound.getId(), userInfo);
                            } catch (IOException e) {
                                logger.error(e.getMessage());
                            }
                        });
                    }

                });
            }
            dealMajorRate(parms, baseData);
        }
    }

    /**
     * Sorts the rows by trade code index, which TradeCodeFileServiceImp sets to list position.
     * List.sort is stable, so rows with the same code but different units keep their grouping
     * order. Parent headings are added after the sort, because they are placed relative to the
     * sorted child rows.
     */
    private void dealMajorRate(MajorRateParms parms, BaseRowData baseData) {
//排序
        baseData.getMajorRates().sort((o1, o2) -> o1.getTradeCode().getIndex() - o2.getTradeCode().getIndex());
//处理父节点
        dealTradeCodeWithParent(baseData);

        majorRateFileService.save(parms.projectId, baseData.getMajorRates());
    }

    /**
     * 解析时只会添加到细部组成价的数据, 此处在每个父节点首次出现的子节点前补充一行父节点的空数据
     */
    private void dealTradeCodeWithParent(BaseRowData baseData) {
        // Trade codes are walked in stored list order, so a child is assigned to the nearest
        // itemType 1 code before it; codes before any parent get no parent.
        List<TradeCodeDto> tradeCodes = baseData.getTradeCodeDtos();
        // Maps a child trade code to its parent, keyed by code.
        Map<String, TradeCodeDto> tradeCodeMap = Maps.newHashMap();
        // Parents whose heading has not yet been emitted, keyed by id; removing an entry makes
        // sure each heading appears at most once.
        Map<Integer, TradeCodeDto> parentMap = Maps.newHashMap();
        AtomicReference<TradeCodeDto> parent = new AtomicReference<>(null);
        tradeCodes.forEach(tradeCode -> {
            if (tradeCode.getItemType() == 1) {
                parent.set(tradeCode);
                parentMap.put(tradeCode.getId(), tradeCode);
            } else {
                if (parent.get() != null) {
                    tradeCodeMap.put(tradeCode.getCode(), parent.get());
                }
            }
        });
        // Example: rows for child codes A1 and A2 under parent P become [P heading, A1, A2]. The
        // heading has unit "" and an empty rate map, and it is the shared TradeCodeDto from the
        // list, not a copy.
        List<MajorRate> majorRates = Lists.newArrayList();
        baseData.getMajorRates().forEach(majoRate -> {
            TradeCodeDto pTradeCode = tradeCodeMap.get(majoRate.getTradeCode().getCode());
            if (pTradeCode != null && parentMap.containsKey(pTradeCode.getId())) {
                MajorRate pMajoRate = new MajorRate();
                pMajoRate.setTradeCode(pTradeCode);
                pMajoRate.setUnit("");
                pMajoRate.setRateData(Maps.newHashMap());
                majorRates.add(pMajoRate);
                parentMap.remove(pTradeCode.getId());
            } else if (pTradeCode == null) {
                parentMap.remove(majoRate.getTradeCode().getId());
            }
            majorRates.add(majoRate);
        });
        baseData.setMajorRates(majorRates);
    }

    /**
     * Rebuilds the rows with only "pte" cells, so user cells from earlier runs are not in the
     * saved list.
     */
    private void doClcPte(MajorRateParms parms) throws IOException {
        BaseRowData baseData = loadBaseData(parms.projectId, true);
        if (baseData != null) {
            clcPteData(parms, baseData);
            dealMajorRate(parms, baseData);
        }
    }

    /**
     * Cell key is roundId_userId, e.g. "3_42", so each user in each round gets its own column.
     */
    private void clcUserData(MajorRateParms parms, BaseRowData baseData, int mutiRoundId, UserInfo userInfo) throws IOException {
        List<BaseBillPrice> userDatas = loadUserData(parms, mutiRoundId, userInfo);
        if (userDatas != null) {
            // Clears this user's old cells first, so a bill item that has disappeared from the new
            // file leaves no stale range. Many bill ids share one row, so the same row is cleared
            // more than once.
            baseData.getBillItemMajorRateMap().values().forEach(majorRate -> {
                String s = majorRate.getRateData().remove(mutiRoundId + "_" + userInfo.getUserId());
            });
            // Bill prices whose id is not a grouped bill item are ignored.
            userDatas.forEach(userData -> {
                MajorRate majorRate = baseData.getBillItemMajorRateMap().get(userData.getId());
                if (majorRate != null) {
                    clcMajorRate(baseData.getAccuracy(),majorRate, userData, mutiRoundId + "_" + userInfo.getUserId());
                }
            });
        }

    }

    /**
     * Reads the user's "contractorBillPrice" JSON array for the given project, round, email and
     * user id; getFile throws IOException if the resource is not on the file system.
     */
    private List<BaseBillPrice> loadUserData(MajorRateParms parms, int mutiRoundId, UserInfo userInfo) throws IOException {
        ProjectMutiContractorDTO projectMutiContractorDTO = new ProjectMutiContractorDTO(parms.projectId, mutiRoundId, userInfo.getEmail(), userInfo.getUserId());
        Resource contractor = staticFileHandle.loadContractorJsonFile(projectMutiContractorDTO, "contractorBillPrice");
        File contractorFile = contractor.getFile();
        String contractorString = JsonFileReader.readFileToString(contractorFile);
        return JSON.parseArray(contractorString, BaseBillPrice.class);
    }

    /**
     * Every bill price folds into the "pte" cell of its bill item's row, so a row holding several
     * bill items ends with the range across them.
     */
    private void clcPteData(MajorRateParms parms, BaseRowData baseData) throws IOException {
        List<BaseBillPrice> pteDatas = loadPteData(parms.projectId);
        if (pteDatas != null) {
            pteDatas.forEach(pteData -> {
                MajorRate majorRate = baseData.getBillItemMajorRateMap().get(pteData.getId());
                if (majorRate != null) {
                    clcMajorRate(baseData.getAccuracy(),majorRate, pteData, "pte");
                }
            });
        }

    }

    /**
     * Widens the cell under key with the new rate. Example: empty cell plus 5 gives "5.00"; "5.00"
     * plus 7 gives "5.00~7.00"; then plus 3 gives "3.00~7.00". The digits follow the MARKUPRATE
     * accuracy. A non-numeric rate leaves the cell unchanged.
     */
    private void clcMajorRate(EvaluationAccuracyService.AccuracyTool accuracy,MajorRate majorRate, BaseBillPrice baseBillPrice, String key) {
        String sourceRate = majorRate.getRateData().get(key);
        String newRate = String.valueOf(baseBillPrice.getRate());
        String rate = null;
        if (DataUtil.isNumeric(newRate)) {
            if (sourceRate != null) {
                String minRate = null;
                String maxRate = null;
                // An existing range keeps its lower bound at index 0 and its upper bound at index
                // 1, and each is widened separately.
                if (sourceRate.contains(SPLITER)) {
                    String[] rates = sourceRate.split(SPLITER);
                    minRate = min(accuracy,rates[0], newRate);
                    maxRate = max(accuracy,rates[1], newRate);
                    rate = minRate + SPLITER + maxRate;
                } else {
                    minRate = min(accuracy,sourceRate, newRate);
                    maxRate = max(accuracy,sourceRate, newRate);
                    // The bounds are compared after formatting, so two rates that round to the
                    // same text stay a single value instead of becoming "x~x".
                    if (!Objects.equals(minRate, maxRate)) {
                        rate = minRate + SPLITER + maxRate;
                    } else {
                        rate = formatRate(accuracy,sourceRate);
                    }
                }
            } else {
                // The first rate for this key is stored alone, without the separator.
                rate = formatRate(accuracy,newRate);
            }
            majorRate.getRateData().put(key, rate);
        }
    }


    /**
     * Stored cells carry thousand separators, so commas are stripped before the value is
     * reformatted to MARKUPRATE precision and separated again.
     */
    private String formatRate(EvaluationAccuracyService.AccuracyTool accuracy,String rate){
        rate=rate.replace(",","");
        return EvaluationAccuracyService.AccuracyTool.addThousandSeparator(accuracy.formatNumber(rate, "MARKUPRATE"));
    }

    /**
     * Both inputs are parsed as doubles after removing commas, and the smaller one is returned
     * formatted like formatRate; max mirrors this with the larger value.
     */
    private String min(EvaluationAccuracyService.AccuracyTool accuracy,String s1, String s2) {
        s1 = s1.replace(",", "");
        s2 = s2.replace(",", "");
        return EvaluationAccuracyService.AccuracyTool.addThousandSeparator(accuracy.formatNumber(Double.valueOf(Math.min(Double.valueOf(s1), Double.valueOf(s2))), "MARKUPRATE"));
    }

    private String max(EvaluationAccuracyService.AccuracyTool accuracy,String s1, String s2) {
        s1 = s1.replace(",", "");
        s2 = s2.replace(",", "");
        return EvaluationAccuracyService.AccuracyTool.addThousandSeparator(accuracy.formatNumber(Double.valueOf(Math.max(Double.valueOf(s1), Double.valueOf(s2))), "MARKUPRATE"));
    }

    /**
     * 此处为内存数据结构,四个数据结构互相关联
     */
    public static class BaseRowData {
        /**
         * Trade codes in stored order; dealTradeCodeWithParent relies on this order to find
         * parents.
         */
        private List<TradeCodeDto> tradeCodeDtos;
        private Map<String, TradeCodeDto> tradeCodeDtoMap = Maps.newHashMap();//清单编码对应的数据
        /**
         * Several bill ids point to the same MajorRate object that is also in majorRates, so a
         * cell updated through this map is the one that gets saved.
         */
        private Map<Integer, MajorRate> billItemMajorRateMap = Maps.newHashMap();//清单id对应的大指标值
        /**
         * One row per trade code and unit, in Guava hash table order until dealMajorRate sorts it.
         */
        private List<MajorRate> majorRates = Lists.newArrayList();
        private EvaluationAccuracyService.AccuracyTool accuracy;

        public EvaluationAccuracyService.AccuracyTool getAccuracy() {
            return accuracy;
        }

        public void setAccuracy(EvaluationAccuracyService.AccuracyTool accuracy) {
            this.accuracy = accuracy;
        }

        public void setMajorRates(List<MajorRate> majorRates) {
            this.majorRates = majorRates;
        }

        public List<MajorRate> getMajorRates() {
            return majorRates;
        }

        public List<TradeCodeDto> getTradeCodeDtos() {
            return tradeCodeDtos;
        }

        public Map<String, TradeCodeDto> getTradeCodeDtoMap() {
            return tradeCodeDtoMap;
        }

        public Map<Integer, MajorRate> getBillItemMajorRateMap() {
            return billItemMajorRateMap;
        }

        /**
         * If codes repeat, the last DTO with a given code wins in the map, while the list keeps
         * them all.
         */
        private void initTradeCodeDtoToMap(List<TradeCodeDto> tradeCodeDtos) {
            this.tradeCodeDtos = tradeCodeDtos;
            tradeCodeDtos.forEach(tradeCodeDto -> {
                TradeCodeDto dto = tradeCodeDtoMap.put(tradeCodeDto.getCode(), tradeCodeDto);
            });
        }

        /**
         * Builds fresh rows. Example: bill items 11 and 12 with code A and unit m2, and item 13
         * with code A and unit m3, give two rows; items 11 and 12 share the first. Bill items
         * whose code is not a known trade code are dropped.
         */
        private void initBillItemDtoToTable(List<MajorRateBillItemDto> billItemDtos) {
            Table<String, String, List<Integer>> detailTreeTable = HashBasedTable.create();
            billItemDtos.forEach(billItemDto -> {
                if (tradeCodeDtoMap.containsKey(billItemDto.getTradeCode())) {
                    // A null unit is grouped as "", so bill items without a unit share one row per
                    // code.
                    String unit = billItemDto.getUnit() != null ? billItemDto.getUnit() : "";
                    if (!detailTreeTable.contains(billItemDto.getTradeCode(), unit)) {
                        detailTreeTable.put(billItemDto.getTradeCode(), unit, Lists.newArrayList());
                    }
                    detailTreeTable.get(billItemDto.getTradeCode(), unit).add(billItemDto.getId());
                }
            });
            detailTreeTable.rowKeySet().forEach(tradeCodeDto -> {
                Map<String, List<Integer>> rowMap = detailTreeTable.row(tradeCodeDto);
                if (rowMap != null) {
                    rowMap.keySet().forEach(unit -> {
                        MajorRate majorRate = new MajorRate();
                        TradeCodeDto tradeCode = tradeCodeDtoMap.get(tradeCodeDto);
                        if (tradeCode != null) {
                            // Each row gets its own deep copy of the trade code through a JSON
                            // round trip, so changing one row's trade code affects neither other
                            // rows nor tradeCodeDtos.
                            tradeCode = JSON.parseObject(JSON.toJSONString(tradeCode), TradeCodeDto.class);
                        }
                        majorRate.setRateData(Maps.newHashMap());
                        majorRate.setUnit(unit);
                        majorRate.setTradeCode(tradeCode);
                        majorRates.add(majorRate);
                        rowMap.get(unit).forEach(value -> {
                            MajorRate rate = billItemMajorRateMap.put(value, majorRate);
                        });
                    });
                }
            });
        }

        /**
         * Reattaches saved rows by code and unit instead of creating new ones, keeping their rate
         * cells and their saved trade code with its stored index. A code and unit group with no
         * saved row gets no row, and its bill items map to nothing.
         */
        private void initBillItemDtoToTable(List<MajorRateBillItemDto> billItemDtos, List<MajorRate> majorRateList) {
            Table<String, String, List<Integer>> detailTable = HashBasedTable.create();
            Table<String, String, MajorRate> majorRateTable = HashBasedTable.create();
            // Saved rows are keyed by their trade code's code, so each saved row must have a trade
            // code; the empty parent headings from the last save are not matched here and are
            // added again later.
            majorRateList.forEach(majorRate -> {
                MajorRate rate = majorRateTable.put(majorRate.getTradeCode().getCode(), majorRate.getUnit(), majorRate);
            });
            billItemDtos.forEach(billItemDto -> {
                if (tradeCodeDtoMap.containsKey(billItemDto.getTradeCode())) {
                    String unit = billItemDto.getUnit() != null ? billItemDto.getUnit() : "";
                    if (!detailTable.contains(billItemDto.getTradeCode(), unit)) {
                        detailTable.put(billItemDto.getTradeCode(), unit, Lists.newArrayList());
                    }
                    detailTable.get(billItemDto.getTradeCode(), unit).add(billItemDto.getId());
                }
            });
            detailTable.rowKeySet().forEach(tradeCodeDto -> {
                Map<String, List<Integer>> rowMap = detailTable.row(tradeCodeDto);
                if (rowMap != null) {
                    rowMap.keySet().forEach(unit -> {
                        MajorRate majorRate = majorRateTable.get(tradeCodeDto, unit);
                        if (majorRate != null) {
                            majorRates.add(majorRate);
                            rowMap.get(unit).forEach(value -> {
                                MajorRate rate = billItemMajorRateMap.put(value, majorRate);
                            });
                        }
                    });
                }
            });

        }

        /**
         * A null saved list, e.g. before any save, falls back to building fresh rows.
         */
        private void initMajorRateToTable(List<MajorRateBillItemDto> billItemDtos, List<MajorRate> majorRateList) {
            if (majorRateList != null) {
                initBillItemDtoToTable(billItemDtos, majorRateList);
            } else {
                initBillItemDtoToTable(billItemDtos);
            }
        }

    }

    /**
     * Returns null if either the trade code list or the bill item list cannot be loaded; callers
     * then compute and save nothing. Accuracy is loaded before grouping because every cell is
     * formatted with it.
     */
    private BaseRowData loadBaseData(int projectId, boolean isNew) {
        BaseRowData baseRowData = null;
        List<TradeCodeDto> tradeCodeDtos = loadTradeCodeDto(projectId);
        List<MajorRateBillItemDto> billItemDtos = loadBillItemDtos(projectId);
        if (tradeCodeDtos != null && billItemDtos != null) {
            baseRowData = new BaseRowData();
            baseRowData.initTradeCodeDtoToMap(tradeCodeDtos);
            baseRowData.setAccuracy(tenderAccuracyService.findOne(projectId));
            if (isNew) {
                baseRowData.initBillItemDtoToTable(billItemDtos);
            } else {
                baseRowData.initMajorRateToTable(billItemDtos, loadMajorRate(projectId));
            }
        }
        return baseRowData;
    }

    /**
     * The "pteBillPrice" file is a JSON object whose "ptePrice" member holds the bill price array.
     */
    private List<BaseBillPrice> loadPteData(int projectId) throws IOException {
        Resource contractor = staticFileHandle.loadUnZipFile(projectId, "pteBillPrice");
        File contractorFile = contractor.getFile();
        String contractorString = JsonFileReader.readFileToString(contractorFile);
        JSONObject contractorJson = JSONObject.parseObject(contractorString);
        return JSON.parseArray(contractorJson.getString("ptePrice"), BaseBillPrice.class);
    }

    private List<TradeCodeDto> loadTradeCodeDto(int projectId) {
        return tradeCodeFileService.findAll(projectId);
    }

    private List<MajorRateBillItemDto> loadBillItemDtos(int projectId) {
        return billItemFileService.findAll(projectId);
    }

    private List<MajorRate> loadMajorRate(int projectId) {
        return majorRateFileService.findAll(projectId);
    }
}
