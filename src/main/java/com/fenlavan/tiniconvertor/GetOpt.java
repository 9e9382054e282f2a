package com.fenlavan.tiniconvertor;

/**
 * A command-line option parser modelled on the getopt(3) c library call.
 *
 * <p>Options are tokens that begin with a '-' character, e.g.
 * <tt>"-b"</tt>, and several options may be grouped in one token,
 * e.g. <tt>"-ab"</tt>.  Tokens that are not options are skipped.
 * An option whose character is followed by ':' in the option string
 * takes the following token as its parameter, e.g. <tt>"-c myfile"</tt>;
 * that parameter is returned by <tt>optArgGet()</tt>.</p>
 */
public class GetOpt
{

	/**
	 * Returned by <tt>getopt()</tt> when no more options are left.
	 */
	public static final int optEOF   = -1;

	/**
	 * Returned by <tt>getopt()</tt> for an unknown option or a missing parameter.
	 */
	public static final int optERR   = -2;

	// our arguments
	//
	private String[]  args           = null;

	// the index into args of the current token
	//
	private int       index          = 0;

	// position inside a token holding grouped options
	//
	private int       internal_index = 0;

	/**
	 * The option string split into characters; a ':' after a character marks that option as taking
	 * a parameter.
	 */
	private char[]    optionArray    = null;

	/**
	 * Set only while the last option returned took a parameter; optArgGet() reads it to decide
	 * whether to return anything.
	 */
	private boolean   hasExtra       = false;

	/**
	 * Create a new GetOpt.
	 *
	 * @param argv  The <tt>String[]</tt> argv, originally passed
	 * to your main() function.
	 * @param options  A <tt>String</tt> containing all the option characters
	 * that are valid for this application.  A character followed by
	 * ':' is an option that takes a parameter.
	 */
	public GetOpt(String[] argv, String options)
	{
		// setup the arguments
		//
		args = argv;
		optionArray = options.toCharArray();
	}

	// returns -1 for an unknown option, 0 for an option without
	// a parameter and 1 for an option that takes a parameter
	//
	private int aboutTheOption(int option)
	{
		// ':' only marks parameters, so "-:" has to be reported as unknown rather than matched
		// against the marker itself.
		if (option == ':')
			return -1;

		for (int i = 0; i < optionArray.length; i++)
			if (optionArray[i] == option)
				return (((i + 1) < optionArray.length) &&
						(optionArray[i + 1] == ':')) ? 1 : 0;

		return -1;
	}

	/**
	 * Gets the next option in argv.  Tokens that are not options are skipped.
	 *
	 * @return the character of the next option, <tt>optERR</tt> for an
	 * unknown option or a missing parameter, or <tt>optEOF</tt> when no
	 * more options are left.
	 */
	public synchronized int getopt()
	{
		int hit      = optEOF;

		hasExtra = false;
		// Checked before args[index] is read, so calls made after the end keep returning optEOF.
		if (index >= args.length)
			return hit;

		char[] argC = args[index].toCharArray();

		if (internal_index == 0)
		{
			// A lone "-" and tokens without a leading '-' are not options and are skipped;
			// reaching the end while skipping means there are no more options.
			while (index < args.length &&
					!(argC.length > 1 && argC[0] == '-'))
			{
				if (++index == args.length)
					return optEOF;
				argC = args[index].toCharArray();
			}

			if (index == args.length)
				return optEOF;

			// The first call on a token reads the character after '-'; for a grouped token such as
			// "-abc", later calls use internal_index + 1.
			hit = argC[1];

			if (argC.length > 2)
			{
				internal_index = 1;
			}
			else
				index++;
		}
		else
		{
			hit = argC[internal_index + 1];
			// On the last character of a group, e.g. 'c' in "-abc" where internal_index is 2 and
			// the length is 4, the next call moves on to the next token.
			if (internal_index == (argC.length - 2))
			{
				internal_index = 0;
				index++;
			}
			else
				internal_index++;
		}

		switch (aboutTheOption(hit))
		{
		case -1: return optERR;
		case 0: break;
		case 1:
			// The parameter token is consumed even when this returns optERR, so parsing continues
			// past it; inside a group the rest of the group is dropped and parsing resumes at the
			// next whole token.
			index++; hasExtra = true;
			// the parameter must be the next whole token
			//
			if (internal_index != 0 || index - 1 >= args.length)
			{
				internal_index = 0;
				return optERR;
			}
			break;
		}

		return hit;
	}

	/**
	 * Gets the parameter <i>associated</i> with the last option
	 * returned by getopt.
	 *
	 * @return a String representing the parameter of the last option,
	 * null if none exists.
	 */
	public String optArgGet()
	{
		// index has already moved past the parameter, so it sits at index - 1; the bound check
		// covers an option that was last on the command line.
		if (hasExtra &&
				(index - 1) < args.length)
			return args[index - 1];
		else
			return null;
	}
}
