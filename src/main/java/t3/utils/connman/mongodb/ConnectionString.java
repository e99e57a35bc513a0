/*
 * Keeps the text after the first question mark of a connection string, or an empty string when
 * there is none, and hands it out as an iterable of query parameters.
 */
package t3.utils.connman.mongodb;

public class ConnectionString {

	final String query;

	public ConnectionString(String connString) {
		int idxPar = connString.indexOf("?");
		if(idxPar >= 0){
			query = connString.substring(idxPar+1);
		}
		else{
			query = "";
		}
	}

	public Iterable getQueryParams() {
		return new QueryParamIterable(this);
	}

}
