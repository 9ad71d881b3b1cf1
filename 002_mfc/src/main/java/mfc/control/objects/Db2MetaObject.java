/*
 * Holds a column description (name, type, length, scale, ccsid and a nulls flag) in public fields
 * that the single constructor fills.
 */
package mfc.control.objects;

public class Db2MetaObject {
	
	public String name;
	public String coltype;
	public Long length;
	public Long scale;
	public Long ccsid;
	public boolean nulls;
	
	public Db2MetaObject(String name, String coltype, Long length, Long scale, Long ccsid, boolean nulls) {
		this.name = name;
		this.coltype = coltype;
		this.length = length;
		this.scale = scale;
		this.ccsid = ccsid;
		this.nulls = nulls;
	}

}
