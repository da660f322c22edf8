/*
 * A JSP tag that runs after its body is evaluated. It adds one named column to the record held by
 * its enclosing record tag, and the column's value is the trimmed body text.
 */
package oz.fxapi.custom.tag;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import oz.fxapi.dm.FX_Record;

public class TAG_Column extends BodyTagSupport
{
   private static final long serialVersionUID = 3901387643937606675L;

   private String m_name;

   public String getName()
   {
      return m_name;
   }

   public void setName(String name)
   {
      m_name = name;
   }

   public int doAfterBody() throws JspException
   {
      // The direct parent must be a record tag, or this cast fails.
      TAG_Record recTag = (TAG_Record) getParent();
      FX_Record  rec    = recTag.getRecord();

      rec.addColumn(getName(), bodyContent.getString()
                                          .trim());

      return SKIP_BODY;
   }
}
