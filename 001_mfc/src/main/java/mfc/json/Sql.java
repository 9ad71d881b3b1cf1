/*
 * Builds the tail of an SQL statement from an optional where clause, order clause and fetch-first
 * count. The constructor sets empty strings and 0, so getSql can test isEmpty on both strings.
 */
package mfc.json;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Sql {
	private static final String WHERE_STUB = " WHERE ";
	private static final String ORDER_STUB = " ORDER BY ";
	private static final String FETCH_STUB = " FETCH FIRST ";
	private static final String ROW_ONLY = " ROW ONLY ";
	private static final String ROWS_ONLY = " ROWS ONLY ";

	public String where;		// Where clause
	public String order;		// Order by clause
	public int fetchfirst;		// Fetch first clause

	public Sql(){
		where="";
		order="";
		fetchfirst=0;
	}

	public String getSql(){
		StringBuilder sqlstr = new StringBuilder();
		if(!where.isEmpty()){
			sqlstr.append(WHERE_STUB + where);
		}
		if(!order.isEmpty()){
			sqlstr.append(ORDER_STUB + order);
		}
		// The count picks the wording: 1 gives " FETCH FIRST 1 ROW ONLY ", 5 gives " FETCH FIRST 5
		// ROWS ONLY ", and 0 or a negative count adds nothing.
		if(fetchfirst == 1){
			sqlstr.append(FETCH_STUB + fetchfirst + ROW_ONLY);
		}
		else if(fetchfirst > 1){
			sqlstr.append(FETCH_STUB + fetchfirst + ROWS_ONLY);
		}

		// Every single quote in the assembled clause is doubled, so where NAME = 'A' comes out as
		// " WHERE NAME = ''A''".
		return sqlstr.toString().replace("'", "''");
	}

}
