package privelix.fusion;

/** A variable whose elements (i,j) and (j,i) are one. */
public interface SymmetricVariable extends Variable {}
