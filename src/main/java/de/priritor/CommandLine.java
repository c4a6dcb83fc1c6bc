/*
 * Parses an argument array against registered option definitions, looked up by long name or short
 * character. parse hands each word to parseArg, which may also take the following word as a value;
 * processArg converts that value by the option's type and stores it in the option itself. Words
 * that are not options go to the remainder list. A true result from parse means failure, with the
 * reason in problem; getArgs then reports each option's value by name.
 */
package de.priritor;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CommandLine {
	String commandline[];
	/**
	 * All options keyed by name; a later option with the same name, long name or short name
	 * replaces the earlier entry in the matching map.
	 */
	private Map<String, CommandLineArg> cl=new HashMap<String, CommandLineArg>();
	private Map<String, CommandLineArg> longargs=new HashMap<String, CommandLineArg>();
	private Map<Character, CommandLineArg> shortargs=new HashMap<Character, CommandLineArg>();
	boolean allowSingleDashForLong;
	String problem;
	ArrayList<String> remainder=new ArrayList<String>(0);
	boolean nomoreflags;
	boolean consumed;

	public CommandLine(String[] commandline) {
		this.commandline=commandline;
	}

	public void add(CommandLineArg arg) {
		if (arg.longname!=null) longargs.put(arg.longname, arg);
		if (arg.shortname!=0) shortargs.put(new Character(arg.shortname), arg);
		cl.put(arg.name, arg);
	}
	public void add(CommandLineArg[] args) {
		for (int i=0; i<args.length; i++) add(args[i]);
	}
	/**
	 * Elements may be Map.Entry objects, whose value is used, or the options themselves.
	 */
	public void add(Set args) {
		Object val=null;
		for(Iterator i=args.iterator(); i.hasNext(); ) {
			Object v=i.next();
			if (v instanceof Map.Entry) val=((Map.Entry)v).getValue();
			else val=v;
			add((CommandLineArg)val);
		}
	}

	public void setCommandLine(String[] commandline) {
		this.commandline=commandline;
	}
	public ArrayList<String> getRemainder() {return remainder;}
	
	public boolean parse() {
		int i=0;
		for (i=0; i<commandline.length; i++) {
			String nextarg=null;
			if (i<commandline.length-1) nextarg=commandline[i+1];
			consumed=false;
			if (parseArg(commandline[i], nextarg)) return true;
			// parseArg set consumed because it used the following word as a value, so that word is
			// skipped.
			if (consumed) i++;
		}
		return false;
	}

	boolean parseArg(String arg, String nextarg) {
		// An empty word stops parsing with a failure result.
		if (arg.length()<1) return true;
		boolean shortarg=false;
		boolean longarg=false;
		// A '/' prefix tries the word first as a long name, then as a short character.
		if (!nomoreflags && arg.charAt(0)=='/' && arg.length()>1) {
			arg=arg.substring(1);
			longarg=true;
			shortarg=true;
		}
		else if (nomoreflags || arg.charAt(0)!='-' || arg.length()==1) {
			remainder.add(arg);
			return false;
		}
		else if (arg.length()>=2 && arg.charAt(1)=='-') {
			longarg=true;
			arg=arg.substring(2);
			// "--" on its own switches off flag handling for the rest of the array.
			if (arg.length()==0) {nomoreflags=true; return false;}
		}
		else {
			shortarg=true;
			if (allowSingleDashForLong) longarg=true;
			arg=arg.substring(1);
		}
		boolean found=false;
		// An option takes the next word as its value unless that word starts with '-' or '/'.
		String nextvalue=(nextarg==null || nextarg.length()==0 || (nextarg.charAt(0)!='-' && nextarg.charAt(0)!='/')) ? nextarg : null;
		if (!found && longarg) {
			// An inline "name=value" overrides the next word.
			String value=nextvalue;
			int pos=arg.indexOf('=');
			// Example: "--level=3" gives value "3" and name "level"; "--level=" keeps the next
			// word as value.
			if (pos>0) {
				if (arg.length()>pos+1) value=arg.substring(pos+1);
				arg=arg.substring(0, pos);
			}
			CommandLineArg option=longargs.get(arg);
			if (option!=null) {
				found=true;
				boolean bad=processArg(option, value);
				if (bad) return true;
				// The reference comparison leaves consumed false when the value came from the
				// inline "=" part.
				if (value!=null && value==nextarg) consumed=true;
			}
		}
		if (!found && shortarg) {
			CommandLineArg option=shortargs.get(arg.charAt(0));
			if (option!=null) {
				found=true;
				boolean bad=processArg(option, nextvalue);
				if (bad) return true;
				if (nextvalue!=null) consumed=true;
				// Clustered flags such as "-abc" handle 'a', then recurse on "-bc"; each of them
				// is offered the same next word.
				if (arg.length()>1) {
					arg=arg.substring(1);
					// if there are still further characters inthe string, we might have
					// another short argument
					if (parseArg("-"+arg, nextarg)) return true;
				}
			}
		}
		if (!found) {
			// Reports the word with its dashes or slash already removed.
			problem="unknown argument \""+arg+"\"";
			return true;
		}
		return false;
	}

	boolean processArg(CommandLineArg option, String value) {
		if (option.type==Boolean.class) {
			boolean v=true;
			// A missing value means true, so a bare flag switches the option on.
			if (value==null || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes")) v=true;
			else if (value.equalsIgnoreCase("false") || value.equalsIgnoreCase("no")) v=false;
			else {
				problem="boolean argument "+option.desc+" does not accept value "+value; 
				return true;
			}
			option.value=v;
		}
		else if (option.type==String.class) {
			String v=value;
			if (v==null) v="";
			if (option.multi) {
				// A value is appended only to an existing list; a bare occurrence replaces the
				// list with a single empty string.
				if (value!=null && option.value instanceof ArrayList)
					((ArrayList) option.value).add(v);
				else {
					option.value=new ArrayList(1);
					((ArrayList)option.value).add(v);
				}
			}
			else option.value=v;
		}
		else if (option.type==Date.class) {
			String v=value;
			Date d=null;
			if (v==null) d=new Date();
			else {
				// Uses SimpleDateFormat's default pattern; on a parse error the process prints a
				// sample in that pattern and exits with status 1.
				DateFormat df=new SimpleDateFormat();
				try {
					d=df.parse(v);
				}
				catch(ParseException e) {
					System.out.println("date parse error");
					System.out.println("Sample: "+df.format(new Date()));
					System.exit(1);
				}
			}
			option.value=d;
		}
		else if (option.type.getSuperclass()==Number.class) {
			// Example: an Integer option with inc and default 0, given "-v -v", reaches 2, since a
			// following "-v" is never taken as a value.
			if (option.value!=null && value==null && option.inc && option.type==Integer.class) {
				// increase by 1 (Integer supported only, so far)
				option.value=new Integer(((Integer)option.value).intValue()+1);
			}
			else {
				Class[] ac={String.class};
				String val=value;
				// With no value, the number is built from "0".
				if (val==null) val="0";
				try {
					Constructor c=option.type.getConstructor(ac);
					Object[] values={val};
					option.value=c.newInstance(values);
				}
				catch (NoSuchMethodException e) {
					problem="argument "+option.desc+" cannot be constructed from a String value"; return true;
				}
				catch (InstantiationException e) {
					problem="argument "+option.desc+" caused an InstantiationExeption"; return true;
				}
				catch (IllegalAccessException e) {
					problem="argument "+option.desc+" caused an IllegalAccessExeption"; return true;
				}
				catch (IllegalArgumentException e) {
					problem="argument "+option.desc+" cannot accept value "+value; return true;
				}
				catch (InvocationTargetException e) {
					problem="argument "+option.desc+" caused an InvocationTargetExeption"; return true;
				}
			}
		}
		else {
			problem="argument "+option.desc+" is of unknown class";
			return true;
		}
		return false;
	}

	public String getProblem() {
		return problem;
	}

	public Map getArgs() {
		Map<String, Object> args=new HashMap<String, Object>();
		Iterator<String> i=cl.keySet().iterator();
		while(i.hasNext()) {
			String key=i.next();
			args.put(key, cl.get(key).value);
		}
		return args;
	}

	@Override
	public String toString() {
		Map args=getArgs();
		return args.toString();
	}

}
