/*
 * The three kinds of query builder member: query, projection and sort.
 */
package t3.eldanex.mongodb.querybuilder;

enum MemberKind {
  QUERY_MEMBER,
  PROJECTION_MEMBER,
  SORT_MEMBER;
}
