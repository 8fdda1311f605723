package com.yandex.div.core.dagger;

import android.content.Context;
import android.renderscript.RenderScript;
import android.view.ContextThemeWrapper;

import com.yandex.div.core.a1_2;
import com.yandex.div.core.b1_2;
import com.yandex.div.core.c0_2;
import com.yandex.div.core.d0_2;
import com.yandex.div.core.d2_2;
import com.yandex.div.core.e0_2;
import com.yandex.div.core.expression.variables.GlobalVariableController;
import com.yandex.div.core.f0_2;
import com.yandex.div.core.g0_2;
import com.yandex.div.core.h0_2;
import com.yandex.div.core.i0_2;
import com.yandex.div.core.i1_2;
import com.yandex.div.core.j1_2;
import com.yandex.div.core.k0_2;
import com.yandex.div.core.k1_2;
import com.yandex.div.core.l0_2;
import com.yandex.div.core.l1_2;
import com.yandex.div.core.m1_2;
import com.yandex.div.core.n0_2;
import com.yandex.div.core.n1_2;
import com.yandex.div.core.o0_2;
import com.yandex.div.core.o1_2;
import com.yandex.div.core.player.DivPlayerFactory;
import com.yandex.div.core.q0_2;
import com.yandex.div.core.q1_2;
import com.yandex.div.core.r0_2;
import com.yandex.div.core.t0_2;
import com.yandex.div.core.tooltip.DivTooltipController;
import com.yandex.div.core.u0_2;
import com.yandex.div.core.v1_2;
import com.yandex.div.core.view2.Div2View;
import com.yandex.div.core.view2.DivAccessibilityBinder;
import com.yandex.div.core.view2.DivPlaceholderLoader;
import com.yandex.div.core.view2.DivVisibilityActionDispatcher;
import com.yandex.div.core.view2.DivVisibilityActionTracker;
import com.yandex.div.core.view2.d1_2;
import com.yandex.div.core.view2.divs.DivActionBinder;
import com.yandex.div.core.view2.divs.DivBackgroundBinder;
import com.yandex.div.core.view2.divs.DivBaseBinder;
import com.yandex.div.core.view2.divs.DivContainerBinder;
import com.yandex.div.core.view2.divs.DivGifImageBinder;
import com.yandex.div.core.view2.divs.DivGridBinder;
import com.yandex.div.core.view2.divs.DivImageBinder;
import com.yandex.div.core.view2.divs.DivIndicatorBinder;
import com.yandex.div.core.view2.divs.DivInputBinder;
import com.yandex.div.core.view2.divs.DivPagerBinder;
import com.yandex.div.core.view2.divs.DivSelectBinder;
import com.yandex.div.core.view2.divs.DivSeparatorBinder;
import com.yandex.div.core.view2.divs.DivSliderBinder;
import com.yandex.div.core.view2.divs.DivStateBinder;
import com.yandex.div.core.view2.divs.DivTextBinder;
import com.yandex.div.core.view2.divs.gallery.DivGalleryBinder;
import com.yandex.div.core.view2.divs.j0_2;
import com.yandex.div.core.view2.divs.m0_2;
import com.yandex.div.core.view2.divs.p0_2;
import com.yandex.div.core.view2.divs.s_2;
import com.yandex.div.core.view2.divs.tabs.DivTabsBinder;
import com.yandex.div.core.view2.e1_2;
import com.yandex.div.core.view2.errors.ErrorVisualMonitor;
import com.yandex.div.core.view2.g1_2;
import com.yandex.div.core.view2.s0_2;
import com.yandex.div.core.view2.v0_2;
import com.yandex.div.core.view2.w0_2;
import com.yandex.div.core.view2.y0_2;
import com.yandex.div.core.x0_2;
import com.yandex.div.histogram.DivParsingHistogramReporter;
import com.yandex.div.histogram.HistogramConfiguration;
import com.yandex.div.internal.widget.tabs.q_2;

import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

import dagger.internal.DaggerGenerated;
import dagger.internal.DelegateFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;

@DaggerGenerated
public final class a_2 implements p_2 {
    /**
     * The module is kept because a(), b() and e() call into it on every use instead of through a
     * memoized provider.
     */
    private final i1_2 a;
    private Provider<Context> c;
    private Provider<com.yandex.android.beacon.b_2> d;
    private Provider<com.yandex.android.beacon.d_2> e;
    private Provider<com.yandex.div.histogram.v_2> f;
    private Provider<HistogramConfiguration> g;
    private Provider<com.yandex.div.histogram.n_2> h;
    private Provider<com.yandex.div.histogram.reporter.c_2> i;
    private Provider<ExecutorService> j;
    private Provider<DivParsingHistogramReporter> k;
    private Provider<com.yandex.div.histogram.c_2> l;
    private Provider<com.yandex.div.internal.viewpool.f_2> m;
    private final a_2 b = this;

    @Override
    public com.yandex.div.histogram.u_2 a() {
        return m1_2.c(a);
    }

    @Override
    public com.yandex.div.histogram.reporter.c_2 b() {
        // Each call builds a new instance and goes to the module again. The instance that k
        // receives comes from i, which is also unscoped, so the two are separate objects.
        return u_2.c(l1_2.c(a), this.f, this.h);
    }

    @Override
    public DivParsingHistogramReporter c() {
        return this.k.get();
    }

    @Override
    public com.yandex.div.core.dagger.b_2.a_2 d() {return new c_2(b);}


    @Override
    public ExecutorService e() {
        // This is not cached. Each call goes to the module; j, which feeds k, goes to the module
        // on each get() as well.
        return k1_2.b(a);
    }

    /**
     * The order matters: each provider is made after the ones passed into it, because the
     * factories keep those Provider references. Providers wrapped in DoubleCheck keep one instance
     * for this component and are shared with every d_2 built from it.
     */
    private void m(final i1_2 appModule, final Context context) {
        this.c = InstanceFactory.create(context);
        this.d = o1_2.a(appModule);
        this.e = DoubleCheck.provider(w_2.a(c, d));
        this.f = DoubleCheck.provider(n1_2.a(appModule));
        this.g = l1_2.a(appModule);
        this.h = DoubleCheck.provider(com.yandex.div.histogram.o_2.a());
        this.i = u_2.a(g, f, h);
        this.j = k1_2.a(appModule);
        this.k = DoubleCheck.provider(t_2.a(g, i, j));
        this.l = DoubleCheck.provider(j1_2.b(appModule));
        this.m = DoubleCheck.provider(x_2.a(l));
    }

    public static p_2.a_2 l() {return new b_2();}

    @Override
    public com.yandex.div.histogram.v_2 f() {
        return this.f.get();
    }

    @Override
    public com.yandex.android.beacon.d_2 g() {
        return this.e.get();
    }

    /**
     * This is the builder for the top-level component. Both setters reject null with
     * NullPointerException.
     */
    private static final class b_2 implements p_2.a_2 {
        private Context a;
        private i1_2 b;

        @Override
        public p_2 build() {
            // Throws IllegalStateException if b(Context) or a(i1_2) was never called.
            Preconditions.checkBuilderRequirement(a, Context.class);
            Preconditions.checkBuilderRequirement(b, i1_2.class);
            return new a_2(b, a);
        }

        @Override
        public b_2 b(Context context) {
            this.a = Preconditions.checkNotNull(context);
            return this;
        }

        @Override
        public b_2 a(i1_2 module) {
            this.b = Preconditions.checkNotNull(module);
            return this;
        }
    }

    /**
     * This builder collects the per-configuration inputs for d_2. Each setter rejects null with
     * NullPointerException, and a later call overwrites an earlier one.
     */
    private static final class c_2 implements com.yandex.div.core.dagger.b_2.a_2 {
        private ContextThemeWrapper b;
        private com.yandex.div.core.o_2 c;
        private Integer d;
        private t0_2 e;
        private GlobalVariableController f;
        private final a_2 a;

        @Override
        public c_2 e(final ContextThemeWrapper contextThemeWrapper) {
            this.b = Preconditions.checkNotNull(contextThemeWrapper);
            return this;
        }

        @Override
        public c_2 d(final com.yandex.div.core.o_2 config) {
            this.c = Preconditions.checkNotNull(config);
            return this;
        }

        @Override
        public c_2 b(final t0_2 divStorage) {
            this.e = Preconditions.checkNotNull(divStorage);
            return this;
        }

        @Override
        public c_2 a(final GlobalVariableController globalVariableController) {
            this.f = Preconditions.checkNotNull(globalVariableController);
            return this;
        }

        @Override
        public c_2 c(final int styleResId) {
            // The int is boxed, so this check never fails. d stays null until this setter is
            // called, which is what build() detects.
            this.d = Preconditions.checkNotNull(styleResId);
            return this;
        }

        @Override
        public com.yandex.div.core.dagger.b_2 build() {
            // Each of the five setters must have been called, or IllegalStateException is thrown.
            Preconditions.checkBuilderRequirement(b, ContextThemeWrapper.class);
            Preconditions.checkBuilderRequirement(c, com.yandex.div.core.o_2.class);
            Preconditions.checkBuilderRequirement(d, Integer.class);
            Preconditions.checkBuilderRequirement(e, t0_2.class);
            Preconditions.checkBuilderRequirement(f, GlobalVariableController.class);
            // The argument order follows the d_2 constructor (component, config, theme, style,
            // storage, global), not the order of the field names.
            return new d_2(a, c, b, d, e, f);
        }

        private c_2(a_2 a) {this.a = a;}
    }


    private a_2(i1_2 appModule, Context context) {
        this.a = appModule;
        m(appModule, context);
    }

    /**
     * This holds one graph per configuration object a. Its DoubleCheck providers are single per
     * d_2, and it reads the parent's shared providers through d.
     */
    private static final class d_2 implements com.yandex.div.core.dagger.b_2 {
        private Provider<ContextThemeWrapper> f;
        private Provider<Integer> g;
        private Provider<Boolean> h;
        private Provider<Context> i;
        private Provider<Boolean> j;
        private Provider<Boolean> k;
        private Provider<com.yandex.div.internal.viewpool.i_2.b_2> l;
        private Provider<com.yandex.div.internal.viewpool.i_2> m;
        private Provider<com.yandex.div.internal.viewpool.h_2> n;
        private Provider<com.yandex.div.core.view2.x_2> o;
        private Provider<s0_2> p;
        private Provider<com.yandex.div.core.images.d_2> q;
        private Provider<DivBackgroundBinder> r;
        private Provider<com.yandex.div.core.view2.d_2> s;
        private Provider<v1_2> t;
        private Provider<com.yandex.div.core.k_2> u;
        private Provider<d2_2> v;
        private Provider<com.yandex.div.core.l_2> w;
        private Provider<Boolean> x;
        private Provider<Boolean> y;
        private Provider<com.yandex.div.core.view2.divs.b_2> z;
        private Provider<DivVisibilityActionDispatcher> A;
        private Provider<DivVisibilityActionTracker> B;
        private Provider<com.yandex.div.core.view2.m_2> C;
        private Provider<x0_2> D;
        private Provider<List<? extends j3.d_2>> E;
        private Provider<j3.a_2> F;
        private Provider<q1_2> G;
        private Provider<DivTooltipController> H;
        private Provider<Boolean> I;
        private Provider<Boolean> J;
        private Provider<Boolean> K;
        private Provider<DivActionBinder> L;
        private Provider<com.yandex.div.core.view2.divs.u_2> M;
        private Provider<DivAccessibilityBinder> N;
        private Provider<DivBaseBinder> O;
        private Provider<com.yandex.div.core.font.b_2> P;
        private Provider<com.yandex.div.core.font.b_2> Q;
        private Provider<com.yandex.div.core.view2.v_2> R;
        private Provider<Boolean> S;
        private Provider<DivTextBinder> T;
        private Provider<com.yandex.div.core.downloader.g_2> U;
        private Provider<com.yandex.div.core.downloader.j_2> V;
        private Provider<com.yandex.div.core.view2.i_2> W;
        private Provider<com.yandex.div.core.view2.errors.g_2> X;
        private Provider<DivContainerBinder> Y;
        private Provider<DivSeparatorBinder> Z;
        private Provider<com.yandex.div.core.i_2> a0;
        private Provider<DivPlaceholderLoader> b0;
        private Provider<DivImageBinder> c0;
        private Provider<DivGifImageBinder> d0;
        private Provider<DivGridBinder> e0;
        private Provider<DivGalleryBinder> f0;
        private Provider<p0_2> g0;
        private Provider<DivPagerBinder> h0;
        private Provider<q_2> i0;
        private Provider<DivTabsBinder> j0;
        private Provider<com.yandex.div.state.a_2> k0;
        private Provider<com.yandex.div.core.state.n_2> l0;
        private Provider<DivStateBinder> m0;
        private Provider<a1_2> n0;
        private Provider<s_2> o0;
        private Provider<DivIndicatorBinder> p0;
        private Provider<GlobalVariableController> q0;
        private Provider<com.yandex.div.core.expression.h_2> r0;
        private Provider<com.yandex.div.core.expression.variables.c_2> s0;
        private Provider<Boolean> t0;
        private Provider<DivSliderBinder> u0;
        private Provider<com.yandex.div.core.expression.variables.e_2> v0;
        private Provider<DivInputBinder> w0;
        private Provider<DivSelectBinder> x0;
        private Provider<m0_2> y0;
        private Provider<com.yandex.div.core.timer.b_2> z0;
        private Provider<com.yandex.div.core.player.e_2> A0;
        private Provider<com.yandex.div.core.state.e_2> B0;
        private Provider<com.yandex.div.histogram.reporter.a_2> C0;
        private Provider<RenderScript> D0;
        private Provider<Boolean> E0;

        @Override
        public com.yandex.div.core.player.e_2 b() {
            return A0.get();
        }

        @Override
        public DivVisibilityActionTracker C() {
            return B.get();
        }

        @Override
        public DivTooltipController D() {
            return this.H.get();
        }

        @Override
        public k_2.a_2 A() {return new e_2(this.d, this.e);}

        @Override
        public com.yandex.div.core.l_2 B() {
            // This and the similar accessors below pass the configuration each time, so the result
            // is not cached here.
            return com.yandex.div.core.p_2.c(a);
        }

        @Override
        public boolean a() {
            return this.a.u();
        }

        @Override
        public x0_2 v() {return this.a.f();}

        @Override
        public DivVisibilityActionDispatcher c() {
            return A.get();
        }

        @Override
        public t0_2 d() {
            return c;
        }

        @Override
        public com.yandex.div.core.view2.d_2 e() {
            return s.get();
        }

        @Override
        public com.yandex.div.core.timer.b_2 f() {
            return z0.get();
        }

        @Override
        public com.yandex.div.core.state.d_2 g() {
            return com.yandex.div.core.b0_2.c(a);
        }

        @Override
        public com.yandex.div.core.k_2 h() {return com.yandex.div.core.u_2.c(a);}

        @Override
        public com.yandex.div.core.downloader.e_2 i() {
            return com.yandex.div.core.y_2.c(a);
        }

        @Override
        public u0_2 j() {return new u0_2();}

        @Override
        public GlobalVariableController k() {
            // The same GlobalVariableController that was given to the builder, also exposed
            // through q0.
            return this.b;
        }

        @Override
        public a1_2 l() {
            return com.yandex.div.core.w_2.c(a);
        }

        @Override
        public RenderScript m() {return this.D0.get();}

        @Override
        public com.yandex.div.core.state.e_2 n() {
            return B0.get();
        }

        @Override
        public b1_2 o() {return com.yandex.div.core.x_2.c(a);}

        @Override
        public DivPlayerFactory p() {
            return com.yandex.div.core.z_2.c(a);
        }

        @Override
        public q1_2 q() {
            return G.get();
        }

        @Override
        public com.yandex.div.histogram.reporter.a_2 r() {
            return C0.get();
        }

        @Override
        public j3.a_2 s() {
            return this.F.get();
        }

        @Override
        public com.yandex.div.core.view2.m_2 t() {
            return C.get();
        }

        @Override
        public com.yandex.div.core.state.n_2 u() {
            return l0.get();
        }

        @Override
        public com.yandex.div.core.downloader.j_2 w() {
            return V.get();
        }

        @Override
        public DivActionBinder x() {
            return L.get();
        }

        @Override
        public com.yandex.div.core.expression.h_2 y() {
            return r0.get();
        }

        @Override
        public com.yandex.div.core.view2.i_2 z() {return W.get();}

        private final a_2 d;
        private final com.yandex.div.core.o_2 a;
        private final d_2 e = this;
        private final GlobalVariableController b;
        private final t0_2 c;

        /**
         * Each provider is created only after every provider passed into it, because the factories
         * keep the Provider references they receive. s and W are the exception, handled through
         * delegates. The storage argument is not used here; c holds it. Providers not wrapped in
         * DoubleCheck reach their factory again on every get().
         */
        private void L(final com.yandex.div.core.o_2 div, final ContextThemeWrapper theme, final Integer style, final t0_2 storage, final GlobalVariableController global) {
            this.f = InstanceFactory.create(theme);
            this.g = InstanceFactory.create(style);
            // Values read from the configuration are unscoped, so each get() asks the
            // configuration again.
            this.h = o0_2.a(div);
            this.i = DoubleCheck.provider(h_2.a(f, g, h));
            this.j = q0_2.a(div);
            this.k = r0_2.a(div);
            this.l = h0_2.a(div);
            this.m = DoubleCheck.provider(j_2.a(k, l));
            // d.m is memoized in the parent a_2, so every d_2 built from the same a_2 shares that
            // instance, while n itself is one per d_2.
            this.n = DoubleCheck.provider(i_2.a(j, m, d.m));
            this.o = DoubleCheck.provider(com.yandex.div.core.view2.y_2.a());
            this.p = DoubleCheck.provider(com.yandex.div.core.view2.t0_2.a(i, n, o));
            this.q = e0_2.a(div);
            this.r = DoubleCheck.provider(com.yandex.div.core.view2.divs.m_2.a(q));
            // s and W depend on each other, so they start as delegates and are bound at the end
            this.s = new DelegateFactory<>();
            this.t = f0_2.a(div);
            this.u = com.yandex.div.core.u_2.a(div);
            this.v = c0_2.a(div);
            this.w = com.yandex.div.core.p_2.a(div);
            this.x = com.yandex.div.core.p0_2.a(div);
            this.y = com.yandex.div.core.s0_2.a(div);
            // d.e is the parent's memoized provider, shared by all d_2 instances of one a_2.
            this.z = DoubleCheck.provider(com.yandex.div.core.view2.divs.c_2.a(d.e, x, y));
            this.A = DoubleCheck.provider(w0_2.a(u, v, w, z));
            this.B = DoubleCheck.provider(y0_2.a(g1_2.a(), A));
            this.C = DoubleCheck.provider(com.yandex.div.core.view2.p_2.a(q));
            this.D = com.yandex.div.core.v_2.a(div);
            this.E = d0_2.a(div);
            this.F = DoubleCheck.provider(j3.b_2.a(E));
            this.G = DoubleCheck.provider(com.yandex.div.core.dagger.e_2.a(C, D, F));
            this.H = DoubleCheck.provider(com.yandex.div.core.tooltip.f_2.a(s, t, B, G));
            this.I = com.yandex.div.core.m0_2.a(div);
            this.J = k0_2.a(div);
            this.K = i0_2.a(div);
            this.L = DoubleCheck.provider(com.yandex.div.core.view2.divs.k_2.a(w, u, z, I, J, K));
            this.M = DoubleCheck.provider(com.yandex.div.core.view2.divs.v_2.a(L));
            this.N = DoubleCheck.provider(com.yandex.div.core.view2.g_2.a(K));
            this.O = DoubleCheck.provider(com.yandex.div.core.view2.divs.o_2.a(r, H, F, M, N));
            this.P = g0_2.a(div);
            this.Q = com.yandex.div.core.s_2.a(div);
            this.R = DoubleCheck.provider(com.yandex.div.core.view2.w_2.a(P, Q));
            this.S = l0_2.a(div);
            this.T = DoubleCheck.provider(com.yandex.div.core.view2.divs.l0_2.a(O, R, q, S));
            this.U = DoubleCheck.provider(com.yandex.div.core.downloader.h_2.a());
            this.V = DoubleCheck.provider(com.yandex.div.core.downloader.k_2.a(U, s));
            // W is only a placeholder until the binding near the end of this method; Y, e0, f0, h0
            // and m0 capture it before it has a delegate.
            this.W = new DelegateFactory<>();
            this.X = DoubleCheck.provider(com.yandex.div.core.view2.errors.h_2.a());
            this.Y = DoubleCheck.provider(com.yandex.div.core.view2.divs.q_2.a(O, p, V, U, W, X));
            this.Z = DoubleCheck.provider(com.yandex.div.core.view2.divs.f0_2.a(O));
            this.a0 = com.yandex.div.core.t_2.a(div);
            // d.j is not memoized in the parent, so each get() on it goes back to the module.
            this.b0 = DoubleCheck.provider(com.yandex.div.core.view2.s_2.a(a0, d.j));
            this.c0 = DoubleCheck.provider(com.yandex.div.core.view2.divs.z_2.a(O, q, b0, X));
            this.d0 = DoubleCheck.provider(com.yandex.div.core.view2.divs.x_2.a(O, q, b0, X));
            this.e0 = DoubleCheck.provider(com.yandex.div.core.view2.divs.y_2.a(O, V, U, W));
            this.f0 = DoubleCheck.provider(com.yandex.div.core.view2.divs.gallery.a_2.a(O, p, W, U));
            this.g0 = DoubleCheck.provider(com.yandex.div.core.view2.divs.q0_2.a());
            this.h0 = DoubleCheck.provider(com.yandex.div.core.view2.divs.d0_2.a(O, p, W, U, L, g0));
            this.i0 = DoubleCheck.provider(g_2.a(P));
            this.j0 = DoubleCheck.provider(com.yandex.div.core.view2.divs.tabs.j_2.a(O, p, n, i0, L, u, B, U, i));
            this.k0 = com.yandex.div.core.a0_2.a(div);
            this.l0 = DoubleCheck.provider(com.yandex.div.core.state.o_2.a());
            this.m0 = DoubleCheck.provider(j0_2.a(O, p, W, k0, l0, L, V, U, u, B, X));
            this.n0 = com.yandex.div.core.w_2.a(div);
            // o0, p0 and u0 are not wrapped in DoubleCheck, so each get() builds a new binder;
            // only W's factory receives them.
            this.o0 = com.yandex.div.core.view2.divs.t_2.a(O, n0, D, F);
            this.p0 = com.yandex.div.core.view2.divs.a0_2.a(O, g0);
            this.q0 = InstanceFactory.create(global);
            this.r0 = DoubleCheck.provider(com.yandex.div.core.expression.j_2.a(q0, w, X, u));
            this.s0 = DoubleCheck.provider(com.yandex.div.core.expression.variables.d_2.a(X, r0));
            this.t0 = com.yandex.div.core.q_2.a(div);
            this.u0 = com.yandex.div.core.view2.divs.h0_2.a(O, u, P, s0, X, t0);
            this.v0 = DoubleCheck.provider(com.yandex.div.core.expression.variables.f_2.a(X, r0));
            this.w0 = DoubleCheck.provider(com.yandex.div.core.view2.divs.b0_2.a(O, R, v0, X));
            this.x0 = DoubleCheck.provider(com.yandex.div.core.view2.divs.e0_2.a(O, R, v0, X));
            this.y0 = DoubleCheck.provider(com.yandex.div.core.view2.divs.o0_2.a(O, s0, w));
            // W must get its delegate before s, since s's factory receives W. Both delegates must
            // be in place before the first get() on s, W or any provider built from them (H, V, Y,
            // e0, f0, h0, j0, m0); an unset DelegateFactory throws IllegalStateException on get().
            // Nothing in this method calls get(), so the late binding is not seen.
            DelegateFactory.setDelegate(W, DoubleCheck.provider(com.yandex.div.core.view2.j_2.a(o, T, Y, Z, c0, d0, e0, f0,
                    h0, j0, m0, o0, p0, u0, w0, x0, y0, F, g0)));
            DelegateFactory.setDelegate(s, DoubleCheck.provider(com.yandex.div.core.view2.e_2.a(p, W)));
            this.z0 = DoubleCheck.provider(com.yandex.div.core.timer.c_2.a(w, X));
            this.A0 = DoubleCheck.provider(com.yandex.div.core.player.f_2.a());
            this.B0 = DoubleCheck.provider(com.yandex.div.core.state.f_2.a(k0, l0));
            this.C0 = DoubleCheck.provider(o_2.a(d.i));
            // The raw cast lets the ContextThemeWrapper provider stand where the factory's generic
            // type differs; the wrapper is itself a Context.
            this.D0 = DoubleCheck.provider(com.yandex.div.core.dagger.f_2.a((Provider) f));
            this.E0 = n0_2.a(div);
        }

        /**
         * d is read inside L through d.m, d.e, d.j and d.i, so it must be assigned before L runs.
         * The accessors read a, b and c, which are set here rather than in L.
         */
        private d_2(final a_2 component, final com.yandex.div.core.o_2 div, final ContextThemeWrapper theme, final Integer style, final t0_2 storage, final GlobalVariableController global) {
            this.d = component;
            this.a = div;
            this.b = global;
            this.c = storage;
            this.L(div, theme, style, storage, global);
        }
    }

    /**
     * This holds one graph per Div2View. It reuses the parent d_2's providers through b, so the
     * error collector X and the binders behind W are shared across all views of that d_2.
     */
    private static final class f_2 implements k_2 {
        private Provider<com.yandex.div.core.view2.u0_2> d;
        private Provider<com.yandex.div.core.view2.t_2> e;
        private Provider<Div2View> f;
        private Provider<com.yandex.div.core.view2.divs.widgets.n_2> g;
        private Provider<com.yandex.div.core.view2.state.a_2> h;
        private Provider<com.yandex.div.core.view2.state.c_2> i;
        private Provider<com.yandex.div.core.view2.state.e_2> j;
        private Provider<com.yandex.div.core.view2.state.f_2> k;
        private Provider<d1_2> l;
        private Provider<ErrorVisualMonitor> m;
        private final a_2 a;
        private final f_2 c = this;
        private final d_2 b;

        @Override
        public ErrorVisualMonitor a() {
            return this.m.get();
        }

        @Override
        public com.yandex.div.core.view2.state.e_2 b() {
            return this.j.get();
        }

        @Override
        public com.yandex.div.core.view2.t_2 d() {
            return this.e.get();
        }

        @Override
        public com.yandex.div.core.view2.divs.widgets.n_2 f() {
            return this.g.get();
        }

        @Override
        public com.yandex.div.core.view2.errors.g_2 c() {
            return this.b.X.get();
        }

        @Override
        public d1_2 g() {
            return l.get();
        }

        @Override
        public com.yandex.div.core.view2.state.f_2 h() {
            return k.get();
        }

        @Override
        public com.yandex.div.core.view2.u0_2 e() {
            return d.get();
        }

        /**
         * b must already be set, because this method reads b.f, b.D, b.F, b.W, b.E0, b.X and b.t0.
         */
        private void i(final Div2View div) {
            this.d = DoubleCheck.provider(v0_2.a());
            this.e = DoubleCheck.provider(com.yandex.div.core.view2.u_2.a(b.f, d));
            this.f = InstanceFactory.create(div);
            this.g = DoubleCheck.provider(com.yandex.div.core.view2.divs.widgets.o_2.a(f, b.D, b.F));
            this.h = DoubleCheck.provider(com.yandex.div.core.view2.state.b_2.a(f, b.W));
            this.i = DoubleCheck.provider(com.yandex.div.core.view2.state.d_2.a(f, b.W));
            // This combines the configuration flag E0 with the two per-view providers h and i. All
            // three are resolved at get() time.
            this.j = DoubleCheck.provider(m_2.a(b.E0, this.h, this.i));
            this.k = DoubleCheck.provider(com.yandex.div.core.view2.state.g_2.a(f));
            this.l = DoubleCheck.provider(e1_2.a());
            this.m = DoubleCheck.provider(com.yandex.div.core.view2.errors.m_2.a(b.X, b.t0, l));
        }

        private f_2(final a_2 component, final d_2 viewComponent, final Div2View div) {
            this.a = component;
            this.b = viewComponent;
            this.i(div);
        }
    }

    /**
     * This builder collects the Div2View for f_2. The view is required, and a null view raises
     * NullPointerException.
     */
    private static final class e_2 implements k_2.a_2 {
        private final a_2 a;
        private final d_2 b;
        private Div2View c;

        @Override
        public e_2 a(final Div2View view) {
            this.c = Preconditions.checkNotNull(view);
            return this;
        }

        @Override
        public k_2 build() {
            // Throws IllegalStateException when a(Div2View) was not called before build().
            Preconditions.checkBuilderRequirement(c, Div2View.class);
            return new f_2(a, b, c);
        }

        private e_2(final a_2 a, final d_2 b) {
            this.a = a;
            this.b = b;
        }
    }
}
