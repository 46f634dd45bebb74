/*
 * Chooses which versioned task builds a project's submission file. Task instances add themselves
 * to static lists from their constructors. On the first request both lists are sorted by ascending
 * version, and loadSubmissionFile hands the call to the lowest soft-version task whose version is
 * at or above the project's recorded soft version. Versions are four-part dotted integers compared
 * by CheckVersion.
 */
package com.gardevik.etender.consultants_quoted.version;

import com.gardevik.etender.consultants_quoted.service.imp.FileCacheServiceTool;
import com.gardevik.etender.domain.Project_Query;
import com.gardevik.etender.dto.FileCache;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class VersionCompatibilityService {


    private final Logger log = LoggerFactory.getLogger(getClass());

    private final FileCacheServiceTool fileCacheServiceTool;

    /**
     * Base for tender-version tasks; its constructor adds each instance to the static
     * tenderVersionTasks list, so subclasses register on creation.
     */
    public static abstract class TenderVersionTask implements Serializable, Runnable {
        private static final long serialVersionUID = 1L;

        private TenderVersionLog tenderVersionLog = VersionCompatibilityService.TenderVersionLog.V_1;


        @Override
        public void run() {
        }

        public TenderVersionTask() {
            tenderVersionTasks.add(this);
        }

        protected void setVersion(final TenderVersionLog v) {
            this.tenderVersionLog = v;
        }

        public String getVersion() {
            return this.tenderVersionLog.getValue();
        }

    }

    /**
     * Base for soft-version tasks; construction adds the instance to softVersionTasks, and the
     * version stays V_1 until a subclass sets another.
     */
    public static abstract class SoftVersionTask {

        private SoftVersionLog softVersionLog = VersionCompatibilityService.SoftVersionLog.V_1;

        public SoftVersionTask() {
            softVersionTasks.add(this);
        }

        abstract public FileCache loadSubmissionFile(int projectID, String companyName, String name, String phone, String password) throws Exception;

        protected void setVersion(final SoftVersionLog v) {
            this.softVersionLog = v;
        }

        public String getVersion() {
            return this.softVersionLog.getValue();
        }
    }

    public VersionCompatibilityService(FileCacheServiceTool fileCacheServiceTool) {
        this.fileCacheServiceTool = fileCacheServiceTool;
    }

    public enum TenderVersionLog {

        V_NEW("1000000000.0.0.0"), // current version
        V_1("0.0.0.4");

        private final String value;

        TenderVersionLog(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum SoftVersionLog {

        V_NEW("1000000000.0.0.0"), // return current version
        V_1("3.11.0.3799"),
        V_2("4.3.0.6662");

        private final String value;

        SoftVersionLog(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Static, so registrations made in task constructors are seen by every service instance.
     */
    private static List<TenderVersionTask> tenderVersionTasks = Lists.newArrayList();
    private static List<SoftVersionTask> softVersionTasks = Lists.newArrayList();

    /**
     * Set once both lists are sorted; sortTask is synchronized, so concurrent first requests sort
     * only once.
     */
    boolean isSort = false;

    /**
     * Sorts both task lists into ascending version order using CheckVersion.
     */
    private synchronized void sortTask() {
        if (!isSort) {
            Collections.sort(tenderVersionTasks, new Comparator<TenderVersionTask>() {
                @Override
                public int compare(TenderVersionTask o1, TenderVersionTask o2) {
                    CheckVersion ver1 = new CheckVersion(o1.getVersion());
                    CheckVersion ver2 = new CheckVersion(o2.getVersion());
                    return ver1.compare(ver2);
                }
            });
            Collections.sort(softVersionTasks, new Comparator<SoftVersionTask>() {
                @Override
                public int compare(SoftVersionTask o1, SoftVersionTask o2) {
                    CheckVersion ver1 = new CheckVersion(o1.getVersion());
                    CheckVersion ver2 = new CheckVersion(o2.getVersion());
                    return ver1.compare(ver2);
                }
            });
            isSort = true;
        }
    }

    public FileCache loadSubmissionFile(int projectID, String companyName, String name, String phone, String password) throws Exception {
        log.debug("doVersionCompati" + projectID);

        Project_Query project = fileCacheServiceTool.loadQProjectsByProjectId(projectID);

        String softVersion = this.getProjectSoftVersion(project);

        sortTask();

        for (SoftVersionTask task : softVersionTasks) {
            if (checkVersion(task.getVersion(), softVersion)) {
                return task.loadSubmissionFile(projectID, companyName, name, phone, password);
            }
        }
        return null;
    }

    public String getProjectTenderVersion(Project_Query project) {
        if (project != null) {
            return project.extendStrToObject().get().tenderVersion;
        }
        return null;
    }

    public String getProjectSoftVersion(Project_Query project) {
        if (project != null) {
            // A missing softVersion falls back to V_NEW's value.
            return project.extendStrToObject().get().softVersion != null ?
                    project.extendStrToObject().get().softVersion : SoftVersionLog.V_NEW.getValue();
        }
        return null;
    }

    /**
     * True when version1 is at or above version2.
     */
    public static boolean checkVersion(String version1, String version2) {
        CheckVersion ver1 = new CheckVersion(version1);
        CheckVersion ver2 = new CheckVersion(version2);
        int re = ver1.compare(ver2);
        return re >= 0;
    }

    public static class CheckVersion {
        int major;
        int minor;
        int revision;
        int build;

        /**
         * Expects exactly four dot-separated integers; a non-integer part throws
         * NumberFormatException, and the size check is an assert that only runs with assertions
         * enabled.
         */
        public CheckVersion(String sver) {
            List<String> vers = Splitter.on(".").splitToList(sver);
            assert vers.size() == 4;
            major = Integer.parseInt(vers.get(0));
            minor = Integer.parseInt(vers.get(1));
            revision = Integer.parseInt(vers.get(2));
            build = Integer.parseInt(vers.get(3));
        }

        public int cmp(int v1, int v2) {
            // Returns the sign of v1 - v2: cmp(7, 3) is 4 / 4 = 1, cmp(3, 7) is -1.
            return (v1 == v2 ? 0 : (v1 - v2) / Math.abs(v1 - v2));
        }

        /**
         * Compares major, then minor, then build, then revision; the first part that differs
         * decides. For example, 3.11.0.3799 against 4.3.0.6662 gives -1 at the major part.
         */
        public int compare(CheckVersion version) {
            int c = 0;
            c = cmp(major, version.major);
            if (c != 0) return c;
            c = cmp(minor, version.minor);
            if (c != 0) return c;
            c = cmp(build, version.build);
            if (c != 0) return c;
            c = cmp(revision, version.revision);
            return c;
        }
    }

}
