package model2;

/**
 * Interface providing methods shared by Surface and Surface.Builder.
 */
interface SurfaceBase
{
    public String getName();
    /**
     * Surface returns its interpolated age when the stored age is unknown, while Builder returns
     * its raw age.
     */
    public double getAge();
}
