package com.brimetra.io.util;

import java.util.ArrayList;

public class ConsleCmd
{         
      
      private String cmd; 
      private String[]paras;
      

      public ConsleCmd(String line) throws Exception
      {
          // An empty line makes the first charAt throw StringIndexOutOfBoundsException, while a
          // line of only spaces reaches the explicit Exception below.
          ArrayList<String> arr = new ArrayList<String>();
          String buff = "";
          int c;
          int i = 0;
          // Set when a quote opens, so an empty quoted string such as "" is still added as an
          // argument.
          boolean force = false;
          while (true)
          {
            c = line.charAt(i++);
            if (StringOp.isJSSpace(c))
            {
                if (!buff.equals("") || force)
                {
                    force = false;
                    arr.add(buff);
                }
                buff = "";
            }
            else if (c == '"' || c == '\'')
            {
                force = true;
                int quote = c;
                c = line.charAt(i++);
                // Runs until the matching quote or the end of the line; the other quote character
                // inside is taken literally.
                quoted:
                while (c != quote && i < line.length())
                {
                    if (c == '\\')
                    { /* escape */
                        c = line.charAt(i++);
                        switch (c)
                        {
                        case 'u':  /* Unicode escape [uXXXX] - need 4 hex digits */
                            int cv = 0;
                            // One 0x11 placeholder per digit read is appended, and buff is cut
                            // back to start on success and on failure alike.
                            int start = buff.length();
                            /* placeholders, dropped once all four digits are read */
                            buff = buff + (char) 0x11;
                            for (int k = 0; k != 4; k++)
                            {

                                c = line.charAt(i++);

                                cv = StringOp.xDigitToInt(c, cv);
                                if (cv < 0)
                                {
                                    buff = buff.substring(0, start);
                                    continue quoted;
                                }
                               
                                buff = buff + (char) 0x11;
                            }
                            c = cv;
                            buff = buff.substring(0, start);
                            break;
                        case 'x':
                            c = line.charAt(i++);
                            cv = StringOp.xDigitToInt(c, 0);
                            // With a bad first digit the x is kept and the offending character is
                            // handled on the next pass, so \xg yields xg; after one good digit,
                            // \x4g yields x4g.
                            if (cv < 0)
                            {
                                buff = buff + 'x';
                                continue;
                            }
                            int firstDigit = c;
                            c = line.charAt(i++);

                            cv = StringOp.xDigitToInt(c, cv);
                            if (cv < 0)
                            {
                                buff = buff + 'x';
                                buff = buff + (char) firstDigit;
                                continue;
                            }
                            c = cv;
                            break;
                        case '\n':
                            // Backslash-newline is a line continuation, so both characters are
                            // dropped.
                            c = line.charAt(i++);
                            continue;
                        case 'r':
                            c = '\r';
                            break;
                        case 'n':
                            c = '\n';
                            break;
                        case 'b':
                            c = 8;
                            break;
                        case 'f':
                            c = 12;
                            break;
                        case 't':
                            c = '\t';
                            break;
                        case 'v':
                            c = 11;
                            break;
                        // Any other escaped character, such as a quote or a backslash, stands for
                        // itself.
                        default:
                            /* octal escape, up to three digits */
                            if (('0' <= c) && (c < '8'))
                            {
                                int octal = c - '0';
                                c = line.charAt(i++);
                                if (('0' <= c) && (c < '8'))
                                {
                                    octal = 8 * octal + c - '0';
                                    c = line.charAt(i++);
                                    // A third digit is taken only while octal is at most 31,
                                    // keeping the value within 255 (31*8+7); for example, \101
                                    // gives 1, then 8, then 65.
                                    if (('0' <= c) && (c < '8') && (octal <= 31))
                                    {
                                        octal = 8 * octal + c - '0';
                                        c = line.charAt(i++);
                                    }
                                }
                                c = octal;

                                // One character past the digits has already been read, and
                                // stepping back lets the read below fetch it again.
                                i--;

                            }
                            break;
                        }

                    }
                    buff = buff + (char) c;

                    c = line.charAt(i++);

                }
                // A line that ends inside the quote keeps its last character.
                if (c != quote)
                {
                    buff = buff + (char) c;
                }
                

            }
            else
            {
                buff = buff+ (char) c ;
            }
            // Reaching the end of the line flushes the pending token, including an empty one
            // forced by quotes.
            if (i >= line.length())
            {
                if (!(buff.equals("")) || force)
                {
                    force = false;
                    arr.add(buff);
                }
                break;
            }
          }

          if (arr.isEmpty())
          {
              throw new Exception("error consle cmd["+line+"]");
          }
          
          cmd = arr.get(0);
          // paras is a zero-length array when only the command is present.
          paras=new String[arr.size()-1];
          if (arr.size() > 1)
          {
            for (i = 1; i < arr.size(); i++)
            {
                  paras[i - 1] = arr.get(i);
            }
          }
              
      }

      public String getCmd()
      {
          return cmd;
      }
      public String[] getArgs()
      {
          return paras;
      } 
      
}
