package com.bt.platform.orientdb.query.parser;

/**
 * Token literal values and constants.
 */
public interface PathExpressionParserConstants {

  /** End of File. */
  int EOF = 0;
  /** RegularExpression Id. */
  int PATH_SEP = 5;
  /** RegularExpression Id. */
  int PARAMETER = 6;
  /** RegularExpression Id. */
  int COMMA = 7;
  /** RegularExpression Id. */
  int RANGE_SEP = 8;
  /** RegularExpression Id. */
  int LPAREN = 9;
  /** RegularExpression Id. */
  int RPAREN = 10;
  /** RegularExpression Id. */
  int AND_OPERATOR = 11;
  /** RegularExpression Id. */
  int OR_OPERATOR = 12;
  /** RegularExpression Id. */
  int NOT_OPERATOR = 13;
  /** RegularExpression Id. */
  int RELATIONAL_OPERATOR = 14;
  /** RegularExpression Id. */
  int EQUAL_OPERATOR = 15;
  /** RegularExpression Id. */
  int GREATER_OPERATOR = 16;
  /** RegularExpression Id. */
  int LESS_OPERATOR = 17;
  /** RegularExpression Id. */
  int GREATER_OR_EQUAL_OPERATOR = 18;
  /** RegularExpression Id. */
  int LESS_OR_EQUAL_OPERATOR = 19;
  /** RegularExpression Id. */
  int BETWEEN_OPERATOR = 20;
  /** RegularExpression Id. */
  int IN_OPERATOR = 21;
  /** RegularExpression Id. */
  int LIKE_OPERATOR = 22;
  /** RegularExpression Id. */
  int INT_LITERAL = 23;
  /** RegularExpression Id. */
  int AS_TOKEN = 24;
  /** RegularExpression Id. */
  int ASC_DESC_TOKEN = 25;
  /** RegularExpression Id. */
  int LIMIT_TOKEN = 26;
  /** RegularExpression Id. */
  int RELATION_NAME = 27;
  /** RegularExpression Id. */
  int FUNCTION_NAME = 28;
  /** RegularExpression Id. */
  int RELATION_VAR_NAME = 29;
  /** RegularExpression Id. */
  int LETTER = 30;
  /** RegularExpression Id. */
  int PART_LETTER = 31;

  /** Lexical state. */
  int DEFAULT = 0;

  /** Literal token values. */
  String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\t\"",
    "\"\\n\"",
    "\"\\r\"",
    "\".\"",
    "\"?\"",
    "\",\"",
    "\"-\"",
    "\"(\"",
    "\")\"",
    "<AND_OPERATOR>",
    "<OR_OPERATOR>",
    "<NOT_OPERATOR>",
    "<RELATIONAL_OPERATOR>",
    "\"=\"",
    "\">\"",
    "\"<\"",
    "\">=\"",
    "\"<=\"",
    "\"between\"",
    "\"in\"",
    "\"like\"",
    "<INT_LITERAL>",
    "<AS_TOKEN>",
    "<ASC_DESC_TOKEN>",
    "<LIMIT_TOKEN>",
    "<RELATION_NAME>",
    "<FUNCTION_NAME>",
    "<RELATION_VAR_NAME>",
    "<LETTER>",
    "<PART_LETTER>",
    "\"$\"",
    "\"GROUP BY\"",
    "\"group by\"",
    "\"ORDER BY\"",
    "\"order by\"",
    "\":\"",
    "\"[\"",
    "\"]\"",
    "\"*\"",
  };

}
