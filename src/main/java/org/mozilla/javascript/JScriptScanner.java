/*
 * Converts a JavaScript expression into a rewritten expression string: parse runs Rhino's
 * TokenStream and Parser over the source, and toStringExpr walks the resulting Node tree
 * recursively, wrapping each operator node in parentheses. On each node checkDecimal decides from
 * the operand types whether +, -, *, / and comparisons become DecimalAdd-style calls.
 * checkFunction matches call names and argument counts against the functions list, and
 * checkVariable resolves property references against the variables list. The lists come only from
 * the second constructor and decimalOpt only from its setter, so both must be set before parse is
 * called.
 */
package org.mozilla.javascript;

import com.belnonex.iflow.common.UdaNameSanitizer;
import com.belnonex.iflow.common.xml.js.JSFunction;
import com.belnonex.iflow.gui.util.ExprBuilderConstants;
import com.belnonex.iflow.model.workflow.DataItemRef;

import java.io.StringReader;
import java.util.Vector;

public class JScriptScanner 
{
	/**
	 * When true, integer, float and long types also count as decimal in checkDecimal, and so do
	 * type 45 nodes; when false only decimal types qualify.
	 */
	private boolean	decimalOpt = false;
	/**
	 * JSFunction entries searched by checkFunction; when null, as the no-argument constructor
	 * leaves it, every call lookup returns null.
	 */
	private Vector functions = null ;
	/**
	 * DataItemRef entries searched by checkVariable; when null, any reference containing the
	 * ExprBuilderConstants prefix makes checkVariable throw.
	 */
	private Vector variables = null ;
	/**
	 * Joined to each sanitized data item name to build the text that a property reference must
	 * equal.
	 */
	final static String UDA_PREFIX = "uda." ;
	
	public JScriptScanner() throws Exception
	{

	}
	public JScriptScanner(Vector functions, Vector variables) throws Exception
	{
		this.functions = functions ;
		this.variables = variables ;
	}

	/**
	 * Only affects later parse calls, since checkDecimal reads the flag during each tree walk.
	 */
	public void setDeciamlOpt(boolean decimalOpt)
	{
		this.decimalOpt = decimalOpt ;
	}

	/**
	 * name is handed to TokenStream as the source name, and level is the starting depth passed
	 * down the recursion. Exceptions from parsing or from the function and variable checks
	 * propagate, so an unknown attribute or a wrong argument count fails the whole conversion.
	 */
	public String parse(String source, String name, int level) throws Exception
	{
		StringReader in = new StringReader(source);
				
		TokenStream ts = new TokenStream(in, null, name, 1);
		Context cx = new Context();
		
		String			parsedString = ""; 
		Node			parsetree ;
		
		cx = Context.enter();
				
		IRFactory nf = new IRFactory(ts, null);
		Parser   p = new Parser(nf);
		parsetree = (Node) p.parse(ts);
		parsedString = toStringExpr(parsetree, level) ;

		return parsedString;
	}
	public static String getRepresentation(String source, String name) throws Exception
	{
		int midx1 = source.indexOf("/*") ;
		int midx2 = source.indexOf("*/") ;
		if (midx1 != -1 && midx2 != -1) return source.substring(midx1+2, midx2) ;
		else 
		{
			return source ;
		}

	}

	/**
	 * The first child, rendered, is the function name, and every later child counts as one
	 * argument, so f(x,y) gives the name f and cnt 2. The result is null when the list is null or
	 * no entry has that name with a non-null parameter list.
	 */
	private JSFunction checkFunction(Node nodeTree, int level) throws Exception
	{
		Node cursor ;
		String str = null ;
		boolean init = true ;
		int cnt = 0 ;
		for (cursor = nodeTree.getFirstChild(); cursor != null; cursor = cursor.getNext()) 
		{
			Node			n, p;
			n = cursor ;
			// A type 110 child is replaced by the node held in its property 5, when that property
			// is set.
			if (cursor.getType() == 110)
			{
				if ((p  = (Node) cursor.getProp(5)) != null) n = p;
			}
			if (init) 
			{
				str = toStringExpr(n, level + 1);
				init = false ;
			}
			else cnt++ ;
		}
		if (str == null || str.trim().equals("")) throw new Exception("Can not find function");

		if (functions != null)
		{
			int i = 0 ;
			for (i=0; i<functions.size(); i++)
			{
				JSFunction function = (JSFunction) functions.elementAt(i);
				if (function.getName().equals(str) && function.getParameters() != null)
				{
					// A name match with the wrong argument count throws instead of continuing the
					// search: a two-parameter function called as f(x) gives cnt 1 and fails.
					if (function.getParameters().size() == cnt) return function ;
					else  throw new Exception ("The function "+str+" does not have correct parameters ") ;
				}
			}
			if (i >= functions.size()) return null;
		}

		return null ;
	}

	/**
	 * Rebuilds the reference as the first child, a dot, then the remaining children with one
	 * enclosing pair of quotes removed, so children rendering as uda and "Amount" give uda.Amount.
	 */
	private DataItemRef checkVariable(Node nodeTree, int level) throws Exception
	{
		Node cursor ;
		StringBuffer sbuf = new StringBuffer() ;
		boolean init = true ;
		
		for (cursor = nodeTree.getFirstChild(); cursor != null; cursor = cursor.getNext()) 
		{
			Node			n ;
			n = cursor ;
			if (init) 
			{
				sbuf.append(toStringExpr(n, level+1));
				sbuf.append(".") ;
				init = false ;
			}
			else 
			{
				String param = toStringExpr(n, level+1) ;
				if (param.startsWith("\""))
				{
					param = param.substring(1) ;
					param = param.substring(0, param.length()-1);				
					sbuf.append(param);
				}
				else
				{
					sbuf.append(param);
				}				
			}
		}
		// References without the ExprBuilderConstants prefix are not treated as attributes and
		// return null without a lookup.
		if (sbuf.toString().indexOf(ExprBuilderConstants.UDA_PREFIX) < 0) return null ;

		if (variables != null)
		{
			int i = 0 ;
			for (i=0; i<variables.size(); i++)
			{
				DataItemRef dataItem = (DataItemRef) variables.elementAt(i);
				// Each item is tried under both the current and the older sanitizing of its name,
				// so either form of the name resolves.
				String udaName = UDA_PREFIX + UdaNameSanitizer.getSanitizedString(dataItem.getName());
				if (udaName.equals(sbuf.toString())) return dataItem ;
				udaName = UDA_PREFIX + UdaNameSanitizer.getSanitizedString_old(dataItem.getName());
				if (udaName.equals(sbuf.toString())) return dataItem ;
			}
			// Reaching the end of the list means no item matched; the message drops as many
			// leading characters as the prefix is long.
			if (i == variables.size()) throw new Exception ("Template does not contain User Defined Attribute : "+sbuf.toString().substring(ExprBuilderConstants.UDA_PREFIX.length())+", please check the expression.") ;
			else return null ;
		}
		else throw new Exception ("Template does not contain User Defined Attribute : "+sbuf.toString().substring(ExprBuilderConstants.UDA_PREFIX.length())+", please check the expression.") ;
	}

	/**
	 * Calls are judged by their JSFunction return type and attributes by their DataItemRef type;
	 * other nodes are judged by recursing into their operands. Type 46 nodes never count.
	 */
	private boolean checkDecimal(Node nodeTree, int level) throws Exception
	{
		boolean status = false ;
		if (nodeTree.getType() == 46) return false ;
		else if (nodeTree.getType() == 43) 
		{
			JSFunction func = checkFunction(nodeTree, level) ;
			if (func == null) return false ;
			String type = func.getType() ;
			if (decimalOpt)
			{
				if (type.indexOf("Integer") >= 0 || type.indexOf("Float") >= 0 ||
					type.indexOf("Long") >= 0 || type.indexOf("Decimal") >= 0) return true ;
			}
			else
			{
				if (type.indexOf("Decimal") >= 0) return true ;			
			}
			return false ;
		}
		else if (nodeTree.getType() == 39)
		{
			DataItemRef data = checkVariable(nodeTree, level) ;
			if (data == null) return false ;
			String type = data.getType() ;
			if (decimalOpt)
			{
				if (type.equalsIgnoreCase("BIGDECIMAL") || type.equalsIgnoreCase("INTEGER") ||
					type.equalsIgnoreCase("FLOAT") || type.equalsIgnoreCase("LONG")) return true ;
			}
			else
			{
				if (type.equalsIgnoreCase("BIGDECIMAL")) return true ;			
			}
			return false ;
		}
		else if (nodeTree.getType() == 45) 
		{
			if (decimalOpt) return true ;
			return false ;
		}
		else
		{
			// An operator node is decimal only if its first operand is and its second is too. With
			// one operand the first is checked twice, and a node with no children gives false.
			// With decimalOpt false, a BIGDECIMAL plus a FLOAT operand gives false.
			Node left = nodeTree.getFirstChild();
			if (left != null)
			{
				Node			n, p;
				n = left ;
				if (left.getType() == 110)
				{
					if ((p  = (Node) left.getProp(5)) != null) n = p;
				}
				status = checkDecimal(n, level) ;
				if (!status) return false ;
				Node right = left.getNext() ;
				if (right != null)
				{
					n = right ;
					if (right.getType() == 110)
					{
						if ((p  = (Node) right.getProp(5)) != null) n = p;
					}
				}
				status = checkDecimal(n, level) ;
			}
		}
		
		return status ;
	}

	// maps the node's relational operation code to its operator text
	private String getRELOPString(Node mytree)
	{
		int	logic = mytree.getOperation();
		String op = "?" ;

		if (logic == 18) op = ">" ;
		else if (logic == 19) op = ">=" ;
		else if (logic == 17) op = "<=" ;
		else if (logic == 16) op = "<" ;
		else if (logic == 15) op = "!=" ;
		else if (logic == 14) op = "==" ;
		
		return op ;
	}

	/**
	 * Each pass finds the earliest occurrence of any code in esc and copies the text before it
	 * plus the ess entry at the same index. It then continues after that character. The value
	 * 100*1024 marks that no code was found.
	 */
	private String convertEscapeChar(String sstr)
	{
		String myStrConst = sstr;
		String myStrConst2 = "" ;
		
		int myidx = 100*1024 ;
		int [] esc = new int[6] ;
		esc[0] = 10 ;
		esc[1] = 9 ;
		esc[2] = 8 ;
		esc[3] = 13 ;
		esc[4] = 34 ;
		esc[5] = 92 ;
		String [] ess = new String[6] ;
		ess[0]= "\\n" ;
		ess[1]= "\\t" ;
		ess[2]= "\\b" ;
		ess[3]= "\\r" ;
		ess[4]= "\\\"" ;
		ess[5]= "\\\\" ;
		int kv = 0 ;
		int kv2 = 0 ;
		for (kv=0; kv<6; kv++)
		{
			int id2 = myStrConst.indexOf(esc[kv]) ;
			if (id2 >= 0 && myidx > id2) 
			{
				myidx = id2 ;
				kv2 = kv ;
			}
		}

		while (myidx != 100*1024)
		{
			myStrConst2 = myStrConst2+myStrConst.substring(0, myidx) + ess[kv2] ;
			// When the matched character was the last one, the remainder is emptied and the loop
			// ends.
			if (myidx+1 < myStrConst.length())
			{
				myStrConst = myStrConst.substring(myidx+1) ;
				myidx = 100*1024 ;
				kv2 = 0 ;
				for (kv=0; kv<6; kv++)
				{
					int id2 = myStrConst.indexOf(esc[kv]) ;
					if (id2 >= 0 && myidx > id2) 
					{
						myidx = id2 ;
						kv2 = kv ;
					}
				}
			}
			else 
			{
				myStrConst = "" ;
				myidx = 100*1024 ;
			}
		}
		myStrConst2 = myStrConst2+myStrConst ;
		
		return myStrConst2 ;
	}
	
	/**
	 * Some node types return their text at once. Operator, call and property nodes fall through to
	 * the loop at the end, which wraps the result in parentheses. checkDecimal runs first on every
	 * node, so the function and variable checks can throw from any depth.
	 */
	private String toStringExpr(Node mytree, int level) throws Exception
	{
		StringBuffer s = new StringBuffer();
		Node cursor;
		String op = "?" ;
		boolean init = true ;
		boolean initParam = true ;
		boolean decimal = false ;
		boolean prop = false ;
		
		boolean testdecimal = false ;
		String uop = null ;
		String func = "" ;
		String lop = "" ;

		testdecimal = checkDecimal(mytree, level) ;

		if (mytree.getType() == 103 || mytree.getType() == 102)
		{
			// lop keeps the operator text because DecimalCompare receives it as a quoted argument.
			op = getRELOPString(mytree) ;
			lop = op ;
			if (testdecimal)
			{
				func = "DecimalCompare" ;
				decimal = true ;
				op = "@" ;
			}
		}
		else if (mytree.getType() == 100) 
		{
			op = "||";
		}
		else if (mytree.getType() == 101) 
		{
			op = "&&";
		}
		else if (mytree.getType() == 23) 
		{	
			op = "+";
			if (testdecimal)
			{
				func = "DecimalAdd" ;
				decimal = true ;
				op = "@" ;
			}
		}
		else if (mytree.getType() == 25) 
		{
			op = "*";
			if (testdecimal)
			{
				func = "DecimalMultiply" ;
				decimal = true ;
				op = "@" ;
			}
		}
		else if (mytree.getType() == 26) 
		{
			op = "/";
			if (testdecimal)
			{
				func = "DecimalDivide" ;
				decimal = true ;
				op = "@" ;
			}
		}
		else if (mytree.getType() == 24) 
		{
			op = "-";
			if (testdecimal)
			{
				func = "DecimalSubtract" ;
				decimal = true ;
				op = "@" ;
			}
		}
		else if (mytree.getType() == 27)
		{
			op = "%";
		}
		else if(mytree.getType() == 105)
		{
			// Operation 129 renders as a prefix ! with no parentheses.
			if(mytree.getOperation() == 129)
			{
				mytree = mytree.getFirstChild();
				return "!" + toStringExpr(mytree, level+1);
			}
			else
			{
				int unary = mytree.getOperation() ;
				// Unary + and - keep their sign in uop. Under decimal they become DecimalAdd or
				// DecimalSubtract with 0 as the first argument, so -x gives
				// (DecimalSubtract(0,x)).
				if (unary == 23) 
				{
					op = "+" ;
					uop = op ;
					if (testdecimal)
					{
						func = "DecimalAdd" ;
						decimal = true ;
						op = "@" ;
					}
				}
				else if (unary == 24) 
				{
					op = "-" ;
					uop = op ;
					if (testdecimal)
					{
						func = "DecimalSubtract" ;
						decimal = true ;
						op = "@" ;
					}
				}
			}
		}
		else if(mytree.getType() == 43)
		{
			op = "@" ;
			checkFunction(mytree, level) ;
		}
		else if(mytree.getType() == 39)
		{
			op = "@" ;
			prop = true ;
			checkVariable(mytree, level) ;
		}
		else if(mytree.getType() == 123)
		{
			// Renders the grandchild and a newline, then continues with the following sibling at
			// the same level.
			Node varTree = mytree.getFirstChild().getFirstChild() ;
			s.append(toStringExpr(varTree, level+1)+"\n");
			return s.append(toStringExpr(mytree.getNext(), level)).toString();
		}
		else if(mytree.getType() == 110)
		{
			// A type 110 node renders as its next sibling instead of itself.
			mytree = mytree.getNext();
			return toStringExpr(mytree, level+1) ;
		}
		else if(mytree.getType() == 146)
		{
			mytree = mytree.getFirstChild();
			return toStringExpr(mytree, level+1) ;
		}
		else if(mytree.getType() == 146 || mytree.getType() == 140)
		{
			// A type 140 node with a following sibling is rejected, so only a single statement is
			// accepted.
			if (mytree.getNext() != null) throw new Exception ("Multiple statements are not allowed");
			mytree = mytree.getFirstChild();
			return toStringExpr(mytree, level+1) ;
		}
		else if(mytree.getType() == 46)
		{
			String myStrConst = mytree.getString();
			
			myStrConst = convertEscapeChar(myStrConst) ;
			
			return "\""+myStrConst+"\"";
		}
		else if(mytree.getType() == 61)
		{
			return mytree.getString();
		}
		else if (mytree.getType() == 10)
		{
			// Types 10 and 40 both render their two children joined by =, in parentheses.
			s.append("(" + toStringExpr(mytree.getFirstChild(), level+1) + "=" + toStringExpr(mytree.getFirstChild().getNext(), level+1) +")");
			return s.toString() ;
		}
		else if (mytree.getType() == 44)
		{
			s.append(mytree.getString());
			return s.toString() ;
		}
		else if(mytree.getType() == 109)
		{
			if(mytree.getOperation() == 51)
			{
				return "false";
			}
			else if(mytree.getOperation() == 52)
			{
				return "true";
			}
		}
		else if (mytree.getType() == 40)
		{
			s.append("(" + toStringExpr(mytree.getFirstChild(), level+1) + "=" + toStringExpr(mytree.getFirstChild().getNext(), level+1) +")");
			return s.toString() ;
		}
		else
		{
			try 
			{
				// A null string falls through to the generic loop below.
				if (mytree.getString() != null) return mytree.getString() ;
			} catch (Exception e)
			{
				try 
				{
					// Without a string the node's number is used, written as an integer when the
					// cast loses nothing: 3.0 gives "3" and 2.5 gives "2.5". If neither is
					// available the text is "new".
					double dnum = mytree.getDouble() ;
					int inum = (int) dnum ;
					if (inum == dnum) return String.valueOf(inum) ;
					else return String.valueOf(dnum) ;
				} catch (Exception ee)
				{
					return "new" ;
				}
			}
		}

		// For "@" nodes the first child is the callee or object; when decimal it is the Decimal
		// function name followed by the first operand. Decimal a>b gives (DecimalCompare(a,">",b))
		// and a plain call gives (f(a,b)).
		s.append("(");
		for (cursor = mytree.getFirstChild(); cursor != null; cursor = cursor.getNext()) 
		{
			Node			n, p;
			n = cursor ;
			if (cursor.getType() == 110)
			{
				if ((p  = (Node) cursor.getProp(5)) != null) n = p;
			}
			if (init) 
			{
				if (op.equals("@"))
				{
					if (decimal) s.append(func);
					else s.append(toStringExpr(n, level+1));
					if (!prop) s.append("(");
					else s.append(".") ;
					if (uop != null) s.append("0,") ;
					if (decimal) 
					{
						s.append(toStringExpr(n, level+1)) ;
						if (func.equals("DecimalCompare")) s.append(","+"\""+lop+"\"") ;
					}
				}
				else
				{
					if (uop == null) s.append(toStringExpr(n, level+1));
					else s.append(uop+toStringExpr(n, level+1)) ;
				}
				init = false ;
			}
			else 
			{
				if (op.equals("@")) 
				{
					// For plain calls and properties the first argument gets no leading comma.
					// Under decimal the first operand is already written, so every later child
					// needs one.
					if (initParam && !decimal) initParam = false ;
					else s.append(",") ;
				}
				else s.append(op);
				String param = toStringExpr(n, level+1) ;
				if (op.equals("@") && prop && param.startsWith("\""))
				{
					param = param.substring(1) ;
					param = param.substring(0, param.length()-1);				
					s.append(param);
				}
				else
				{
					s.append(param);
				}				
			}
		}
		// Property references close only the outer parenthesis, giving (uda.Amount).
		if (op.equals("@") && !prop) s.append(")") ;
		s.append(")");
		return s.toString();
	}

}
