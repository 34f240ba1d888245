package com.zenvatra.graphdb.gpt.explain;

/**
 * One query an answer ran: the tool, the query as the model wrote it and as the repository got it, and the error output when it failed.
 */
public class ExplainMessage {
    private String name;
    private String rawQuery;
    private String query;
    private String queryType;
    private String errorOutput;

    public ExplainMessage() {
    }

    public ExplainMessage(String name, String rawQuery, String query, String queryType, String errorOutput) {
        this.name = name;
        this.rawQuery = rawQuery;
        this.query = query;
        this.queryType = queryType;
        this.errorOutput = errorOutput;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRawQuery() {
        return rawQuery;
    }

    public void setRawQuery(String rawQuery) {
        this.rawQuery = rawQuery;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getQueryType() {
        return queryType;
    }

    public void setQueryType(String queryType) {
        this.queryType = queryType;
    }

    public String getErrorOutput() {
        return errorOutput;
    }

    public void setErrorOutput(String errorOutput) {
        this.errorOutput = errorOutput;
    }
}
