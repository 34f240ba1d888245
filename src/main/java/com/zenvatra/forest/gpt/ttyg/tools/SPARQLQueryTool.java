/*
 * The tool has a single setting, ontologyGraph, and readSchema uses it to choose between a fixed
 * query over declared classes and properties and a copy of one named graph. validate and
 * getInstructions both read that schema through the context's connection. call prepares the
 * model's query text, picks a writer from the query's form and decodes the byte buffer as UTF-8.
 */
package com.zenvatra.forest.gpt.ttyg.tools;

import com.zenvatra.forest.gpt.ttyg.ToolCallContext;
import com.zenvatra.forest.gpt.ttyg.exceptions.ToolConfigException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.impl.LinkedHashModel;
import org.eclipse.rdf4j.query.BooleanQuery;
import org.eclipse.rdf4j.query.GraphQuery;
import org.eclipse.rdf4j.query.GraphQueryResult;
import org.eclipse.rdf4j.query.Query;
import org.eclipse.rdf4j.query.QueryLanguage;
import org.eclipse.rdf4j.query.QueryResults;
import org.eclipse.rdf4j.query.TupleQuery;
import org.eclipse.rdf4j.query.resultio.sparqljson.SPARQLResultsJSONWriter;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.Rio;

/**
 * Runs the model's SPARQL query on the agent's repository and gives the result back as text: SPARQL
 * JSON results for SELECT, Turtle for CONSTRUCT and DESCRIBE, true or false for ASK. It tells the
 * model the repository's schema: the classes and properties it declares, or the whole ontology
 * graph when one is set.
 */
public class SPARQLQueryTool extends Tool {
    /**
     * Each triple whose subject is typed as one of the five listed schema types is copied, so the
     * labels, comments, domains and ranges of those classes and properties come along with them.
     */
    private static final String SCHEMA_QUERY = """
            PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>
            PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#>
            PREFIX owl: <http://www.w3.org/2002/07/owl#>
            CONSTRUCT { ?s ?p ?o } WHERE {
                VALUES ?schemaType { rdfs:Class owl:Class rdf:Property owl:ObjectProperty owl:DatatypeProperty }
                ?s a ?schemaType ; ?p ?o .
            }""";

    /**
     * The IRI of a named graph whose whole content serves as the schema; when it is null,
     * readSchema uses SCHEMA_QUERY instead.
     */
    private String ontologyGraph;

    @Override
    public ToolType getType() {
        return ToolType.SPARQL_QUERY;
    }

    public String getOntologyGraph() {
        return ontologyGraph;
    }

    public void setOntologyGraph(String ontologyGraph) {
        this.ontologyGraph = ontologyGraph;
    }

    @Override
    public String getDescription() {
        return "Runs a SPARQL query on the repository and returns its result.";
    }

    @Override
    protected Map<String, String> getArgumentDescriptions() {
        return Map.of("query", "The SPARQL query to run.");
    }

    @Override
    public void validate(ToolCallContext toolCallContext) {
        // The check runs only when a graph is set, because the default query may return nothing on
        // a plain data repository. A missing graph and an empty graph both yield an empty model,
        // so a single message covers both cases.
        if (ontologyGraph != null && readSchema(toolCallContext.getConnection()).isEmpty()) {
            throw new ToolConfigException("The ontology graph " + ontologyGraph + " is missing or empty.");
        }
    }

    @Override
    public String getInstructions(ToolCallContext toolCallContext) {
        // The schema is read again on each call, so the instructions follow changes in the
        // repository.
        Model schema = readSchema(toolCallContext.getConnection());
        ByteArrayOutputStream turtle = new ByteArrayOutputStream();
        // Because the model carries the connection's namespaces, the Turtle writer can print
        // prefixed names instead of full IRIs.
        Rio.write(schema, turtle, RDFFormat.TURTLE);
        return "Use the tool sparql_query to answer questions about the data in the repository. "
                + "The schema of the repository in Turtle:\n" + turtle.toString(StandardCharsets.UTF_8);
    }

    private Model readSchema(RepositoryConnection connection) {
        // The graph IRI is placed between angle brackets, so it has to be a full IRI and not a
        // prefixed name.
        String query = ontologyGraph == null ? SCHEMA_QUERY
                : "CONSTRUCT { ?s ?p ?o } WHERE { GRAPH <" + ontologyGraph + "> { ?s ?p ?o } }";
        // LinkedHashModel keeps the triples in result order for the Turtle output, and as a set it
        // drops duplicates, for example from a subject typed both rdfs:Class and owl:Class.
        Model schema = new LinkedHashModel();
        try (GraphQueryResult result = connection.prepareGraphQuery(QueryLanguage.SPARQL, query).evaluate()) {
            schema.addAll(QueryResults.asModel(result));
        }
        // Every namespace declared on the connection is copied into the model, even when the
        // schema does not use it.
        connection.getNamespaces().forEach(schema::setNamespace);
        return schema;
    }

    @Override
    public ToolResponse call(Map<String, Object> parameters, ToolCallContext toolCallContext) {
        String queryText = getRawQuery(parameters);
        // Only a missing key is refused here; an empty string goes on to the parser.
        if (queryText == null) {
            throw new IllegalArgumentException("Missing argument: query");
        }
        // prepareQuery parses the text, so a syntax error throws before anything is written to the
        // buffer.
        Query query = toolCallContext.getConnection().prepareQuery(QueryLanguage.SPARQL, queryText);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        if (query instanceof TupleQuery tupleQuery) {
            tupleQuery.evaluate(new SPARQLResultsJSONWriter(output));
        } else if (query instanceof GraphQuery graphQuery) {
            try (GraphQueryResult result = graphQuery.evaluate()) {
                // The try block closes the result stream even if writing fails partway.
                Rio.write(result, output, RDFFormat.TURTLE);
            }
        } else if (query instanceof BooleanQuery booleanQuery) {
            // ASK returns the text true or false directly and does not use the buffer.
            return new ToolResponse(String.valueOf(booleanQuery.evaluate()));
        }
        // A query that matches none of the three branches leaves the buffer empty, so the output
        // is an empty string.
        return new ToolResponse(output.toString(StandardCharsets.UTF_8));
    }

    @Override
    public String getRawQuery(Map<String, Object> parameters) {
        Object query = parameters.get("query");
        // Values that are not strings are converted with toString, so a number 5 becomes the text
        // 5.
        return query == null ? null : query.toString();
    }
}
