/*
 * A job result keeps its rows and times through JSON, as the workbench reads it back.
 */
package kd.fi.fcc.formplugin.view.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

class ProgramReturnResultDataTest {

    @Test
    void timesComeBackAsDates() {
        ProgramReturnResultData result = new ProgramReturnResultData();
        result.getWarnRows().add(3);
        Map<String, Object> times = new HashMap<>();
        times.put("startTime", new Date(5000L));
        result.getDateMap().put(3, times);
        ProgramReturnResultData read =
            JSON.parseObject(JSON.toJSONString(JSON.toJSON(result)), ProgramReturnResultData.class);
        assertEquals(Collections.singletonList(3), read.getWarnRows());
        assertEquals(new Date(5000L), read.getDateMap().get(3).get("startTime"));
    }
}
