package mcp.tools;

/**
 * Optional paging of a tool call: the most documents to return and how many to skip.
 */
record PagingArgs(Integer limit, Integer skip) {
}
