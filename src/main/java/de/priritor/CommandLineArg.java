/*
 * Describes one command-line option and holds its current value, which starts at the default and
 * is overwritten by CommandLine while parsing. The shorter constructors all chain to the full one,
 * filling in no short name, no default, and inc and multi off.
 */
package de.priritor;

public class CommandLineArg {
	
	public String name;
	public String longname;
	public char shortname;
	public String desc;
	public boolean inc;
	public boolean multi;
	public Class type;
	public Object value;

	public CommandLineArg(String name, String longname, Class type) {
		this(name, longname, 0, type);
	}
	public CommandLineArg(String name, char shortname, Class type) {
		this(name, null, shortname, type);
	}

	public CommandLineArg(String name, String longname, int shortname, Class type) {
		this(name, longname, shortname, type, null);
	}
	public CommandLineArg(String name, String longname, int shortname, Class type, Object defaultvalue) {
		this(name, longname, shortname, type, defaultvalue, false, false);
	}
	public CommandLineArg(String name, String longname, int shortname, Class type, Object defaultvalue, boolean inc, boolean multi) {
		this.name=name;
		this.longname=longname;
		this.shortname=(char)shortname;
		// desc names the option in CommandLine error messages, e.g. long name "level" with short
		// name 'l' gives "level" or "l", each quoted.
		desc=longname!=null ? "\""+longname+"\"":"";
		// A shortname of 0 means there is no short name. desc is never null here; it is empty
		// when there is no long name.
		if (shortname!=0)
			if (desc.length()>0) desc+=" or \""+this.shortname+'"'; else desc='"'+(new Character(this.shortname)).toString()+'"';
		this.inc=inc;
		this.multi=multi;
		this.type=type;
		value=defaultvalue;
	}
	public Object getValue() {return value;}

	
	
}
