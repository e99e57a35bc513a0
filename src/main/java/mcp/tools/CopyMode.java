package mcp.tools;

import org.bson.Document;

import t3.mcp.util.ExplainSummary;
import t3.utils.explain.ExplainPlan;

/**
 * Everything the explain tool reports for one query: the arguments it was called with, the explain plan, the
 * parsed filter and the summary drawn from the plan.
 */
record CopyMode(ExplainArgs args, ExplainPlan plan, Document filterDoc, ExplainSummary summary)
{
}
