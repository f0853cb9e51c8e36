/*
 * Checks the group-isolation filter that the parameter service builds for the current user, by
 * running it against saved sou_inquiry bills and comparing the matched ids. Setup makes user 7
 * current, turns on foperatorgroupisolate and creates four operator groups g0 to g3. Persons and
 * operators of user 7 then decide which groups pass. Bills without any group are expected to match
 * in every case.
 */
package kd.scm.sou.service;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class SouGroupParamerterServiceImpTest extends StoreTestBase {

    private final SouGroupParamerterServiceImp service = new SouGroupParamerterServiceImp();
    /**
     * The four groups are created before each test and indexed by position.
     */
    private final DynamicObject[] g = new DynamicObject[4];

    @BeforeEach
    void isolateUser7() {
        // User 7 is current; persons and operators of user 8 exist only to show they are ignored.
        RequestContext.create(7L);
        params(Map.of("foperatorgroupisolate", true));
        for (int i = 0; i < 4; i++) {
            g[i] = base("bd_operatorgroup", "g" + i);
        }
    }

    private static List<Object> match(QFilter filter) {
        // Unlimited query (-1) returning primary keys; results are compared as ordered lists in
        // save order.
        return QueryServiceHelper.queryPrimaryKeys("sou_inquiry", new QFilter[]{filter}, null, -1);
    }

    private static List<Object> ids(DynamicObject... bills) {
        return Stream.of(bills).map(DynamicObject::getPkValue).toList();
    }

    /** Person groups of the user's enabled persons: the bill's group with a type, the bill person's group without. */
    @Test
    void personGroupFilter() {
        // p1 is enabled for user 7 in g1, p2 is disabled, and p3 belongs to user 8, so only g1
        // qualifies.
        DynamicObject p1 = base("pur_bizperson", "p1", "user", 7L, "enable", "1", "group", g[1]);
        DynamicObject p2 = base("pur_bizperson", "p2", "user", 7L, "enable", "0", "group", g[2]);
        DynamicObject p3 = base("pur_bizperson", "p3", "user", 8L, "enable", "1", "group", g[3]);
        DynamicObject[] b = save(obj("sou_inquiry", "group", g[1], "person", p3), obj("sou_inquiry", "group", g[2], "person", p1),
                obj("sou_inquiry", "group", g[3], "person", p2), obj("sou_inquiry"));
        // With type "1" the bill's own group is compared: b[0] carries g1.
        assertEquals(ids(b[0], b[3]), match(service.getCurrUserGroupFilter("1")));
        // Without a type, the group of the bill's person is compared: b[1]'s person p1 sits in g1.
        assertEquals(ids(b[1], b[3]), match(service.getCurrUserGroupFilter()));
        assertEquals(ids(b[1], b[3]), match(service.getCurrUserGroupFilter((String) null)));
    }

    /** Groups of the user's valid operators (1: group disabled, 2: invalid, 3: other user): on the bill ('0') or its operator. */
    @Test
    void operatorGroupFilter() {
        DBRoute sys = DBRoute.of("sys");
        // Empties the enabled-group table so that only the rows inserted below count.
        DB.executeBatch(sys, "delete from t_bd_operatorgroup", List.<Object[]>of(new Object[0]));
        List<Object[]> enabled = new ArrayList<>();
        DynamicObject[] b = {null, null, null, null, obj("sou_inquiry")};
        for (int i = 0; i < 4; i++) {
            // g1 is marked disabled ("0"); the other groups are enabled.
            enabled.add(new Object[]{g[i].getPkValue(), i == 1 ? "0" : "1"});
            // Bill i carries group g[(i+1)%4], and its operator sits in g[i]. Operator 2 is
            // invalid and operator 3 belongs to user 8, so only operator 0 in g0 qualifies.
            b[i] = obj("sou_inquiry", "operatorgrpid", g[(i + 1) % 4], "operator",
                    base("bd_operator", "o", "operatorid", i == 3 ? 8L : 7L, "invalid", i == 2 ? "1" : "0", "operatorgrpid", g[i]));
        }
        DB.executeBatch(sys, "insert into t_bd_operatorgroup (fid, fenable) values (?, ?)", enabled);
        save(b);
        // Mode '0' checks the bill's group: b[3] carries g[(3+1)%4] = g0.
        assertEquals(ids(b[3], b[4]), match(service.getCurrUserGroupFilter("operator", '0')));
        // Mode '1' checks the operator's group: b[0]'s operator is in g0.
        assertEquals(ids(b[0], b[4]), match(service.getCurrUserGroupFilter("operator", '1')));
    }

    /** No filter unless the isolation parameter is Boolean true and the property is person or operator. */
    @Test
    void noIsolation() {
        assertNull(service.getCurrUserGroupFilter("dept", '0'));
        // The string "true" and Boolean false both turn isolation off; only Boolean true turns it
        // on.
        for (Object off : new Object[]{"true", false}) {
            params(Map.of("foperatorgroupisolate", off));
            assertNull(service.getCurrUserGroupFilter());
        }
    }
}
