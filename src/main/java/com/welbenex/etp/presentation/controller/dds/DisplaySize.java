/*
 * Derives a primary and an optional secondary screen size from a keyword's parameter tokens. The
 * constructor picks a layout by token count. Short layouts hold only condition names, "*DS3" or
 * "*DS4", compared ignoring case. Longer layouts hold row numbers, where 24 keeps and 27 clears
 * the 24x80 primary, with condition names at fixed positions. Fields are set once in the
 * constructor and are only read through the getters.
 */
package com.welbenex.etp.presentation.controller.dds;

class DisplaySize
   {
   private boolean hasSecondaryDisplaySize;
   private String primaryConditionName;
   private String secondaryConditionName;
   private boolean primaryIs24x80;

   /**
    * The defaults describe a single 24x80 primary named "*DS3" with no secondary; null tokens, or
    * a count outside 1 to 6, keep them.
    */
   DisplaySize(final String[] tokens)
      {
      hasSecondaryDisplaySize = false;
      primaryConditionName = "*DS3";
      secondaryConditionName = null;
      primaryIs24x80 = true;

      if (tokens != null)
         {
         int tokenslen = tokens.length;
         
         // Only "*DS4" changes the primary; any other single token leaves the 24x80 default.
         if (tokenslen == 1)
            {
            String t0 = tokens[0];
         
            if (!"*DS3".equalsIgnoreCase(t0) && "*DS4".equalsIgnoreCase(t0))
               {
               primaryConditionName = "*DS4";
               
               primaryIs24x80 = false;
               }
            
            // default will be size 24x80
            }
         else if (tokenslen == 2)
            {
            // Two names set the primary from the first token and a secondary only when the second
            // token is the other name; "*DS3","*DS3" gives no secondary.
            String t0 = tokens[0];
            
            if ("*DS3".equalsIgnoreCase(t0))
               {
               String t1 = tokens[1];
               
               if ("*DS4".equalsIgnoreCase(t1))
                  {
                  hasSecondaryDisplaySize = true;
                  secondaryConditionName = "*DS4";
                  }
               }
            else if ("*DS4".equalsIgnoreCase(t0))
               {
               primaryConditionName = "*DS4";
               
               primaryIs24x80 = false;
               
               String t1 = tokens[1];
               
               if ("*DS3".equalsIgnoreCase(t1))
                  {
                  hasSecondaryDisplaySize = true;
                  secondaryConditionName = "*DS3";
                  }
               }
            else
               {
               // A first token that is not a name is read as a row count: 27 gives a "*DS4"
               // primary, while 24, any other number or unparsable text keeps the default. The
               // second token is not read.
               int ydim = -1;
               
               try { ydim = Integer.parseInt(tokens[0]); } catch (Exception e) {}
               
               if (ydim != 24)
                  {
                  if (ydim == 27)
                     {
                     primaryConditionName = "*DS4";
                     
                     primaryIs24x80 = false;
                     }
                  }
               }
            }
         else if (tokenslen == 3)
            {
            // The second token is never read; the third is taken as the primary condition name as
            // written, without checking it.
            int ydim = -1;
            
            try { ydim = Integer.parseInt(tokens[0]); } catch (Exception e) {}
            
            if (ydim != 24)
               {
               if (ydim == 27)
                  primaryIs24x80 = false;
               }
            
            primaryConditionName = tokens[2];
            }
         else if (tokenslen == 4)
            {
            int ydim = -1;
            
            try { ydim = Integer.parseInt(tokens[0]); } catch (Exception e) {}
            
            if (ydim != 24)
               {
               if (ydim == 27)
                  {
                  primaryConditionName = "*DS4";
                  
                  primaryIs24x80 = false;
                  }
               }
            
            // A secondary exists only when the third token's row count gives the opposite size to
            // the primary. For example, 27 then 24 gives primary "*DS4", not 24x80, and secondary
            // "*DS3", while 24 then 24 gives none.
            int ydim1 = -1;
            
            try { ydim1 = Integer.parseInt(tokens[2]); } catch (Exception e) {}
            
            if (ydim1 == 24)
               {
               if (!primaryIs24x80)
                  {
                  hasSecondaryDisplaySize = true;
                  secondaryConditionName = "*DS3";
                  }
               }
            else if (ydim1 == 27)
               {
               if (primaryIs24x80)
                  {
                  hasSecondaryDisplaySize = true;
                  secondaryConditionName = "*DS4";
                  }
               }
            }
         else if (tokenslen == 5)
            {
            int ydim = -1;
            
            try { ydim = Integer.parseInt(tokens[0]); } catch (Exception e) {}
            
            if (ydim != 24)
               {
               if (ydim == 27)
                  {
                  primaryConditionName = "*DS4";
                  
                  primaryIs24x80 = false;
                  }
               }
            
            // A third token starting with '*' is the primary name and moves the secondary row
            // count from index 2 to 3, leaving the fifth token unread. Otherwise the fifth token
            // replaces whatever secondary name the row check chose, whether or not a secondary was
            // flagged.
            int index = 2;
            String t2 = tokens[2];
            
            if (t2 != null && t2.length() > 0 && t2.charAt(0) == '*')
               {
               primaryConditionName = t2;
               
               ++index;
               }
            
            int ydim1 = -1;
            
            try { ydim1 = Integer.parseInt(tokens[index]); } catch (Exception e) {}
            
            if (ydim1 == 24)
               {
               if (!primaryIs24x80)
                  {
                  hasSecondaryDisplaySize = true;
                  secondaryConditionName = "*DS3";
                  }
               }
            else if (ydim1 == 27)
               {
               if (primaryIs24x80)
                  {
                  hasSecondaryDisplaySize = true;
                  secondaryConditionName = "*DS4";
                  }
               }
            
            if (index == 2)
               secondaryConditionName = tokens[4];
            }
         else if (tokenslen == 6)
            {
            // Six tokens hold a row count, an unread token and a name for each size. Both names
            // are taken as written, and the flag is set only when the second row count gives the
            // opposite size to the primary.
            int ydim = -1;
            
            try { ydim = Integer.parseInt(tokens[0]); } catch (Exception e) {}
            
            if (ydim != 24)
               {
               if (ydim == 27)
                  primaryIs24x80 = false;
               }
            
            primaryConditionName = tokens[2];

            int ydim1 = -1;
            
            try { ydim1 = Integer.parseInt(tokens[3]); } catch (Exception e) {}
            
            if (ydim1 == 24)
               {
               if (!primaryIs24x80)
                  hasSecondaryDisplaySize = true;
               }
            else if (ydim1 == 27)
               {
               if (primaryIs24x80)
                  hasSecondaryDisplaySize = true;
               }
   
            secondaryConditionName = tokens[5];
            }
         }
      }
   
   boolean hasSecondaryDisplaySize()
      {
      return hasSecondaryDisplaySize;
      }
   
   String getPrimaryConditionName()
      {
      return primaryConditionName;
      }
   
   String getSecondaryConditionName()
      {
      return secondaryConditionName;
      }
   
   boolean isPrimaryDisplaySize24x80()
      {
      return primaryIs24x80;
      }
   }
