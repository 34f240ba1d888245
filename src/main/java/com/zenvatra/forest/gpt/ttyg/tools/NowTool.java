package com.zenvatra.forest.gpt.ttyg.tools;

import com.zenvatra.forest.gpt.ttyg.ToolCallContext;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Map;

/**
 * Tells the model the current date and time.
 */
public class NowTool extends Tool {
    private static final NowTool INSTANCE = new NowTool();

    public static NowTool getInstance() {
        return INSTANCE;
    }

    @Override
    public ToolType getType() {
        return ToolType.NOW;
    }

    @Override
    public String getDescription() {
        return "Returns the current date and time in ISO 8601 format.";
    }

    /**
     * The optional parameter tzOffset is the browser's time zone offset in minutes (UTC minus local
     * time), so -120 gives the time at UTC+2. Without it the time is in UTC.
     */
    @Override
    public ToolResponse call(Map<String, Object> parameters, ToolCallContext toolCallContext) {
        ZoneOffset offset = ZoneOffset.UTC;
        if (parameters.get("tzOffset") instanceof Number tzOffset) {
            offset = ZoneOffset.ofTotalSeconds(-tzOffset.intValue() * 60);
        }
        return new ToolResponse(OffsetDateTime.now(offset).truncatedTo(ChronoUnit.SECONDS).toString());
    }
}
