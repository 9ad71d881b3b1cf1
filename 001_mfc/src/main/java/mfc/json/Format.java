package mfc.json;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlRootElement;

import mfc.control.objects.Db2MetaObject;

@XmlRootElement
public class Format {
	private static final String COL_DELIM = "|";
	public String[] columns;				// Default columns to use with filter
	public ColAttr[] columnattrs; 	// Column attributes
	public String recordformat;				// Sequential, variable, or fixed - for VSAM support
	public String copybook;					// Copybook name
	public String datatype = "YES";				// Parse to data types

	public String getColumnsMetaKey(){
		if(columns == null || columns.length == 0){
			return "";
		}
		else{
			StringBuilder colstr=new StringBuilder();
			for(int i=0; i < columns.length; i++){
				colstr.append(COL_DELIM + columns[i]);
			}
			return colstr.toString();
		}
	}

	public String getColumnsMetaSql(){
		if(columns == null || columns.length == 0){
			return "";
		}
		else{
			StringBuilder sqlstr=new StringBuilder();
			// Column names are quoted as SQL literals, so embedded quotes are doubled
			sqlstr.append(" AND ( NAME = '" + String.valueOf(columns[0]).replace("'", "''") + "'");
			for(int i=1; i < columns.length; i++){
				sqlstr.append(" OR NAME = '" + String.valueOf(columns[i]).replace("'", "''") + "'");
			}
			sqlstr.append(" )");
			return sqlstr.toString();
		}
	}

	public ArrayList<Db2MetaObject> getSortedColumnsMeta(ArrayList<Db2MetaObject> metadata){
		if(columns == null || columns.length == 0){
			return metadata;
		}
		else{
			ArrayList<Db2MetaObject> sortedmeta = new ArrayList<>();
			for(int i=0; i < columns.length; i++){
				for(int metaI=0; metaI < metadata.size(); metaI++){
					if(columns[i].equalsIgnoreCase(metadata.get(metaI).name)){
						sortedmeta.add(metadata.get(metaI));
						break;
					}
				}
			}
			return sortedmeta;
		}
	}
}
