package privelix.fusion;

/**
 *<p> The quadratic cone is defined as <br> <blockquote>
 *  \f$ \{ x : x_0 \geq \sqrt{ x_1^2+\ldots+x_{n-1}^2 } \}. \f$
 * </blockquote> </p>
 * The rotated quadratic cone is defined as
 * <blockquote>\f$ \{ x : 2x_0x_1 \geq x_2^2+\ldots+x_{n-1}^2, x_0,x_1 \geq 0 \}. \f$
 * </blockquote>
 */
public enum QConeKey
{
    /** Domain of unrotated quadratic cones of size \f$ n \f$ */
    InQCone,
    /** Domain of rotated quadratic cones of size \f$ n \f$ */
    InRotatedQCone,
    /** Domain of primal exponential cones */
    InPExpCone,
    /** Domain of primal power cones of size \f$ n \f$ with given exponent \f$ \alpha \f$ */
    InPPowCone,
    /** Domain of dual exponential cones */
    InDExpCone,
    /** Domain of dual power cones of size \f$ n \f$ with given exponent \f$ \alpha \f$ */
    InDPowCone
}
