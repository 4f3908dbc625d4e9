/*
 * Reads the bundled JSON list of dashboards and writes it into the cosmiceye dashboard table on
 * each call to doInit. A single probe query chooses the mode for the whole list: an empty table
 * gets inserts, and a table with any row gets updates keyed by id. Any failure, including a
 * missing resource, is logged as a warning and goes no further.
 */
package kd.bos.eye.api.dashboard.init;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.eye.api.dashboard.vo.Dashboard;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

/**
 * The cosmiceye twin of DashboardHelper: seeds t_monitor_cosmiceye_dashboard from
 * scripts/cosmiceye_dashboard.json, inserting the dashboards into an empty table and otherwise
 * updating the rows of their ids.
 */
public class CosmiceyeDashboardHelper {

    private static final Log log = LogFactory.getLog(CosmiceyeDashboardHelper.class);

    private static final String TABLE = "t_monitor_cosmiceye_dashboard";

    static void doInit() {
        // requireNonNull turns a missing resource into an exception that is caught below, before a
        // reader is built over null.
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("scripts/cosmiceye_dashboard.json");
             BufferedReader reader = new BufferedReader(new InputStreamReader(Objects.requireNonNull(in), StandardCharsets.UTF_8))) {
            // The whole file is joined into one string, without line breaks, before parsing.
            List<Dashboard> dashboards = JSONUtils.cast(reader.lines().collect(Collectors.joining()), List.class, Dashboard.class);
            DBRequest exists = new DBRequest();
            exists.setQueryRequest(new DBRequest.QueryRequest("SELECT fid FROM " + TABLE, Collections.emptyList()));
            // For example, a single leftover row makes every dashboard an update, so a dashboard
            // whose id has no row is not added.
            boolean update = !MetadataFactory.getStatement().executeQuery(exists).isEmpty();
            for (Dashboard dashboard : dashboards) {
                DBRequest dbRequest = new DBRequest();
                if (update) {
                    dbRequest.setUpdateRequest(new DBRequest.UpdateRequest("update " + TABLE
                            + " set ftitle=?,flevel=?,fhome=?,flayout=?,fremark=?,fstyle=? where fid=?",
                            Arrays.asList(dashboard.getTitle(), dashboard.getLevel(), dashboard.isHome(), dashboard.getLayout(),
                                    dashboard.getRemark(), dashboard.getDashboardStyle(), dashboard.getId())));
                    MetadataFactory.getStatement().executeUpdate(dbRequest);
                } else {
                    // The insert names no columns, so the seven values and the two now()
                    // timestamps must follow the table's column order.
                    dbRequest.setInsertRequest(new DBRequest.InsertRequest("insert into " + TABLE + " values(?,?,?,?,?,?,?,now(),now())",
                            Arrays.asList(dashboard.getId(), dashboard.getTitle(), dashboard.getLevel(), dashboard.isHome(),
                                    dashboard.getLayout(), dashboard.getRemark(), dashboard.getDashboardStyle())));
                    MetadataFactory.getStatement().executeInsert(dbRequest);
                }
            }
            // The count is of dashboards in the file, not of rows the statements changed.
            log.info("CosmiceyeDashboardHelper " + (update ? "updated " : "inserted ") + dashboards.size() + " dashboards");
        } catch (Exception e) {
            // Caught and logged only, so a failure here does not stop the caller.
            log.warn("CosmiceyeDashboardHelper init " + TABLE + " data error", e);
        }
    }
}
