package net.quamefen.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Convenience class for parsing command-line arguments.
 * Arguments can be in two flavors: positional arguments and options.
 * Positional arguments do not have names; instead, they are relative to the
 * not-recognized-as-options arguments, so that the first positional argument is
 * the first non-option argument, etc.<br>
 * The following example:
 * <pre>
 *     Arguments args = new Arguments()<br>
 *        .add("input", "i").add("output", "o")<br>
 *        .parse(argv);<br>
 *     if (args.get("input").equals("-")) ...;<br>
 * </pre>
 * will parse the input arguments, mapping any occurrences of "--input &lt;value&gt;",
 * "-i &lt;value&gt;", etc to "input". This is an example of an option.<br>
 * If the program is then run by:
 * <pre>
 *     java Program --input filename filename2 filename3 ...
 * </pre>
 * <tt>args.get("input")</tt> returns "filename", <tt>args.get(0)</tt>
 * returns "filename2", and <tt>args.get(1)</tt> returns "filename3".
 * <p>
 * Options of type boolean, such as <tt>--quiet</tt> or <tt>-q</tt>, are not
 * followed by a value; when present, their value is "true".
 *
 */
public class Arguments {

    // represents an option
    protected class Option<T> {
        protected final String name, abbrev;
        protected final Class<T> type;
        protected final boolean required;
        protected final T def;
        public Option(String name, String abbrev, Class<T> type,
                boolean required, T def) {
            this.name = name;
            this.abbrev = abbrev;
            this.type = type;
            this.required = required;
            this.def = def;
        }
        public boolean is(String name, String abbrev) {
            return (name != null && name.equals(this.name))
                || (abbrev != null && abbrev.equals(this.abbrev));
        }
        public T parse(String value) {
            if (value != null)
                return Reflect.convert(value, type);
            if (!required)
                return def;
            throw new IllegalArgumentException(
                "missing required option --" + name + " or -" + abbrev);
        }
    }

    /**
     * Registration order is kept and decides which option wins a lookup, but add() rejects a name
     * or abbreviation that is already taken.
     */
    protected List<Option<?>> options = new ArrayList<Option<?>>();
    /**
     * Stays null until parse() runs; add() and ensureParsed() use that null to tell whether
     * parsing has happened.
     */
    protected Map<Option<?>, String> values;
    protected List<String> positionals;
    
    /**
     * Matches by name or by abbreviation; pass null for the part not being looked up, so that null
     * never matches.
     */
    protected <T> Option<T> find(String name, String abbrev, boolean throwIfNotFound) {
        for (Option<?> opt : options)
            if (opt.is(name, abbrev))
                return (Option<T>)opt;
        if (throwIfNotFound)
            throw new IllegalArgumentException("unknown option: " +
                (name != null ? name : abbrev));
        return null;
    }

    /**
     * Only the exact prefixes decide: "--x" is looked up by name, "-x" by abbreviation, and
     * anything else returns null and is treated as positional.
     */
    protected <T> Option<T> find(String arg) {
        if (arg.startsWith("--"))
            return find(arg.substring(2), null, true);
        if (arg.startsWith("-"))
            return find(null, arg.substring(1), true);
        return null;
    }

    /**
     * Options must all be registered before parse(), so that every argument is classified against
     * the full option list.
     */
    protected Arguments add(Option<?> option) {
        if (values != null || positionals != null)
            throw new IllegalStateException("cannot add options after arguments were parsed");
        if (find(option.name, option.abbrev, false) != null)
            throw new IllegalArgumentException("an option with the given name or abbreviation already exists");
        options.add(option);
        return this;
    }

    protected <T> Arguments add(String name, String abbrev, Class<T> type,
            boolean required, T def) {
        return add(new Option<T>(name, abbrev, type, required, def));
    }

    public <T> Arguments add(String name, String abbrev, Class<T> type,
            boolean required) {
        return add(name, abbrev, type, required, null);
    }
    public <T> Arguments add(String name, String abbrev, Class<T> type, T def) {
        return add(name, abbrev, type, false, def);
    }
    public <T> Arguments add(String name, String abbrev, Class<T> type) {
        return add(name, abbrev, type, null);
    }
    public Arguments add(String name, String abbrev, String def) {
        return add(name, abbrev, String.class, def);
    }
    public Arguments add(String name, String abbrev) {
        return add(name, abbrev, String.class);
    }

    /**
     * Each call starts fresh maps, so a second parse() drops the results of the first. A repeated
     * option keeps only its last value.
     */
    public Arguments parse(String... args) throws IllegalArgumentException {
        values = new LinkedHashMap<Option<?>, String>();
        positionals = new ArrayList<String>();
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            Option<?> opt = find(arg);
            // A boolean option takes no following value. Any other option takes the next argument
            // as its value, even if that argument starts with a dash.
            if (opt == null)
                positionals.add(arg);
            else if (opt.type == boolean.class)
                values.put(opt, "true");
            else if (i == args.length - 1)
                throw new IllegalArgumentException("missing value for option " + arg);
            else
                values.put(opt, args[++i]);
        }
        return this;
    }

    protected void ensureParsed() {
        if (values == null || positionals == null)
            throw new IllegalStateException("no arguments were parsed");
    }

    public int count() {
        return positionals.size();
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String name) {
        ensureParsed();
        // Lookup is by full name only. Options not given fall back to the default, or throw if
        // required, inside Option.parse.
        Option<T> opt = find(name, null, true);
        return opt.parse(values.get(opt));
    }

    public String get(int i) {
        ensureParsed();
        // Index i counts only non-option arguments: in "--input a b", get(0) is "b".
        if (i >= positionals.size())
            throw new IllegalArgumentException("missing argument #" + i +
                ", only " + positionals.size() + " arguments provided");
        return positionals.get(i);
    }

}
