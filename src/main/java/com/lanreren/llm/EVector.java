/*
 * Wraps a float array as an embedding vector and supplies the numeric helpers used on embeddings:
 * in-place normalization, float/double conversion, cosine similarity, weighted averages and
 * centroids. The normalized flag is set only by normalize() after it succeeds and by
 * normalizedCentroid. The instance cosineSimilarity depends on that flag for both operands. flt()
 * hands out the backing array itself, so writes through it change the vector.
 */
package com.lanreren.llm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

// EVector (Embedding Vector)
// A vector of numbers for embedding documents/words.

@NullMarked
public final class EVector {

    /**
     * Backing array returned by flt() without copying; equals and hashCode are computed from its
     * current contents.
     */
    private final float[] vector; // vector values     (embedding dimension)

    /**
     * EPSILONF is the norm threshold in normalizedCentroid; EPSILOND is compared with the squared
     * sum in normalize(float[]) but with the square root in normalizeD.
     */
    public static final float EPSILONF = 1e-6f;
    public static final float EPSILOND = 1e-12f;

    /**
     * Read by the instance cosineSimilarity, which throws unless both operands have it set.
     */
    private boolean normalized=false;


    /**
     * Keeps the array as given; of(float[]) clones before calling, while of(List) passes a freshly
     * built array.
     */
    private EVector(float[] v, boolean isNormalized) {
        Objects.requireNonNull(v);
        this.vector = v;
        this.normalized = isNormalized;
    }


    public boolean isNormalized() {
        return normalized;
    }


    public float[] flt() {
        return vector;
    }


    /**
     * returns values as a List<Float> instead of float[]
     */
    public List<Float> fltAsList() {
        List<Float> list = new ArrayList<>(vector.length);
        for (float f : vector) {
            list.add(f); // autoboxing per float -> Float
        }
        return list;
    }


    // normalize the vector
    public EVector normalize() {
        // When the squared length is below EPSILOND the values and the flag stay unchanged, so an
        // all-zero vector comes back still unnormalized.
        if (!normalize(vector))
            return this;
        this.normalized = true;
        return this;
    }


    // normalize the vector and return boolean ok or not.
    // warn: does not set the "normalized" field of the EVector instance.
    // It is the responsibility of the caller to use the return value.
    public static boolean normalize(float[] pVector) {
        // The sum is accumulated in double, although each product v*v is computed in float.
        double sum = 0;
        for (float v: pVector) {
            sum += v*v;
        }
        // Example {3,4}: sum is 25, normFactor is 5 and the array becomes {0.6,0.8}.
        if (sum < EVector.EPSILOND)
            return false;
        float normFactor = (float) Math.sqrt(sum);
        for (int i=0; i<pVector.length; ++i)
            pVector[i] /= normFactor;
        return true;
    }
    

    public static void normalizeD(double[] v) {
        double norm = 0.0;
        for (int i = 0; i < v.length; i++) {
            norm += v[i] * v[i];
        }
        norm = Math.sqrt(norm);

        // Below the threshold the array is left as it is, and nothing tells the caller.
        if (norm > EPSILOND) {
            for (int i = 0; i < v.length; i++) {
                v[i] /= norm;
            }
        }
    }


    // returns the length of the vector
    public int length() {
        return vector.length;
    }


    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        // The normalized flag takes no part in equality; only the array values are compared.
        if (o == null || getClass() != o.getClass()) return false;
        EVector that = (EVector) o;
        return Arrays.equals(vector, that.vector);
    }


    @Override
    public int hashCode() {
        return Arrays.hashCode(vector);
    }


    @Override
    public String toString() {
        return "EVector {" + Arrays.toString(vector) + " }";
    }


    public static EVector of(float[] vector) {
        // Cloning keeps later writes to the caller's array from reaching this vector.
        return new EVector(vector.clone(), false);
    }


    public static EVector of(List<Float> vector) {
        float[] array = new float[vector.size()];
        for (int i = 0; i < vector.size(); i++) {
            // Unboxing a null element throws NullPointerException.
            array[i] = vector.get(i);
        }
        return new EVector(array, false);
    }


    public double[] dblCopy() {
        return arrayF2D(vector);
    }


    public static double[] arrayF2D(float[] vector) {
        double[] array = new double[vector.length];
        for (int i = 0; i < vector.length; i++) {
            array[i] = vector[i];
        }
        return array;
    }


    public static float[] arrayD2F(double[] vector) {
        float[] array = new float[vector.length];
        for (int i = 0; i < vector.length; i++) {
            array[i] = (float)vector[i];
        }
        return array;
    }
        

    // Does the actual cosine simularity calculation using vectors.
    // Assumes both vectors have been normalized.
    public double cosineSimilarity(EVector other) {
        // Both flags must be set, because with unit-length vectors the plain dot product already
        // is the cosine; the loop runs over this vector's length, so the other array must be at
        // least as long.
        if (!(this.normalized && other.normalized))
            throw new IllegalStateException(
                "Unexpected call to cosineSimilarity without normalized vectors.");

        float[] v = this.flt();
        float[] w = other.flt();
        double sum = 0;
        for (int i = 0; i < v.length; i++) {
            sum += v[i] * w[i];
        }
        // The sum is rounded to float before being returned as a double.
        return (float)sum;
    }


    // Assumes the vectors are not necessarily normalized.
    public static double cosineSimilarity(EVector ea, EVector eb) {
        // cosine similarity of two vectors
        float dotProduct = 0.0f;
        float normA = 0.0f;
        float normB = 0.0f;

        float[] a = ea.flt();
        float[] b = eb.flt();
        for (int i = 0; i < a.length; i++) {
            dotProduct += a[i] * b[i];
            normA += a[i] * a[i];
            normB += b[i] * b[i];
        }
        // The floor of 1e-6 keeps a zero vector from dividing by zero, so the result is 0 rather
        // than NaN. Example {1,1} and {2,2}: dot product 4, sqrt(2)*sqrt(8) = 4, result 1.
        double denominator = Math.max(Math.sqrt(normA) * Math.sqrt(normB), 1e-6f);

        return dotProduct / denominator;
    }


    // Normalized weigheted average of vectors using weights
    public static float[] normalizedWeightedAverage(
            List<float @NonNull []> pVectors, int[] pWeights) {
        // Each vector needs exactly one weight, and an empty list is rejected before getFirst can
        // throw.
        if (pVectors.isEmpty() || pVectors.size() != pWeights.length)
            throw new IllegalArgumentException(
                    "Vectors and weights must have the same non-zero size.");


        float[] result = new float[pVectors.getFirst().length];
        long totalWeights = 0;
        for (int vI = 0; vI < pVectors.size(); ++vI) {
            float[] vector = pVectors.get(vI);

            if (vector.length != result.length)
                throw new IllegalArgumentException("Vectors must have the same dimension.");
            if (pWeights[vI] <= 0)
                throw new IllegalArgumentException("Vector weights must be positive.");
            totalWeights += pWeights[vI];

            // Accumulate weighted components
            for (int dim = 0; dim < result.length; ++dim) {
                // Example {1,0} with weight 1 and {0,1} with weight 3 sum to {1,3}, giving
                // {0.25,0.75} after dividing by 4 and about {0.316,0.949} after normalization.
                result[dim] += vector[dim] * pWeights[vI];
            }
        }

        for (int dim = 0; dim < result.length; ++dim) {
            result[dim] /= totalWeights;
        }
        // The boolean result is not checked, so an average near zero is returned without
        // normalization.
        normalize(result);
        return result;
    }


    // normalized arithmetic centroid of vectors.
    // returns a normalized vector. 
    public static EVector normalizedCentroid(List<@NonNull EVector> vectors) {
        // An empty list throws at get(0).
        int d = vectors.get(0).length();
        float[] sum = new float[d];

        for (EVector ev : vectors) {
            float[] v = ev.flt();

            double norm = 0.0;
            for (int j = 0; j < d; j++)
                norm += v[j] * v[j];
            norm = Math.sqrt(norm);
            // Vectors with a norm below EPSILONF add nothing to the sum, but they are still
            // counted in n.
            if (norm < EVector.EPSILONF)
                continue;

            float invNorm = (float) (1.0 / norm);

            for (int j = 0; j < d; j++) {
                sum[j] += v[j] * invNorm;
            }
        }

        // Dividing by n leaves the direction unchanged; the normalization that follows sets the
        // length.
        int n = vectors.size();
        for (int j = 0; j < d; j++)
            sum[j] /= n;

        // Normalize the vector
        double norm = 0.0;
        for (int j = 0; j < d; j++)
            norm += sum[j] * sum[j];
        norm = Math.sqrt(norm);
        // A centroid with a norm near zero is left unscaled but is still flagged as normalized.
        if (norm >= EVector.EPSILONF) {
            double invNorm = 1.0 / norm;
            for (int i = 0; i < d; i++) {
                sum[i] *= invNorm;
            }
        }
        // of clones sum, so res does not share the working array.
        EVector res = EVector.of(sum);
        res.normalized = true;
        return res;
    }


}
