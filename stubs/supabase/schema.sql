-- Stand-in for Supabase: the database of the local backend. The first part stands in for what a
-- Supabase project brings (pgcrypto, the auth schema with its users and refresh tokens, auth.uid());
-- the rest are the app's tables, plain CREATE statements: append new tables, views and functions at
-- the end. The server finds tables, columns and functions in the catalogue, so no code change is needed.
-- Loaded into a fresh database "hangar" on every start (see ./run).

create schema extensions;
create extension pgcrypto with schema extensions;

-- ---- auth (the Supabase Auth stand-in's own tables) ----
create schema auth;

create table auth.users (
    id                 text primary key default gen_random_uuid()::text,
    email              text not null,
    encrypted_password text,
    raw_user_meta_data jsonb not null default '{}',
    last_sign_in_at    timestamptz,
    created_at         timestamptz not null default now(),
    updated_at         timestamptz not null default now()
);
create unique index users_email_key on auth.users (lower(email));

create table auth.refresh_tokens (
    token      text primary key,
    user_id    text not null references auth.users (id) on delete cascade,
    session_id text not null,
    revoked    boolean not null default false,
    created_at timestamptz not null default now(),
    updated_at timestamptz not null default now()
);

-- The caller's identity, as each request sets it (request.jwt.claim.sub / request.jwt.claims).
create function auth.jwt() returns jsonb language sql stable as $$
    select coalesce(nullif(current_setting('request.jwt.claims', true), ''), '{}')::jsonb
$$;
create function auth.uid() returns text language sql stable as $$
    select coalesce(nullif(current_setting('request.jwt.claim.sub', true), ''), auth.jwt() ->> 'sub')
$$;
create function auth.role() returns text language sql stable as $$
    select coalesce(nullif(current_setting('request.jwt.claim.role', true), ''), auth.jwt() ->> 'role')
$$;
create function auth.email() returns text language sql stable as $$
    select auth.jwt() ->> 'email'
$$;

-- ---- app tables ----

create table organizations (
    id                  text primary key default gen_random_uuid()::text,
    name                text not null,
    export_name         text,
    logo_path           text,
    sales_tax_state     text,
    sales_tax_rate_mpct int,
    created_at          timestamptz not null default now()
);

create table hf_user_profiles (
    id                  text primary key default gen_random_uuid()::text,
    org_id              text references organizations (id),
    auth_user_id        text unique,
    email               text,
    display_name        text not null,
    role                text not null default 'tech' check (role in ('admin', 'lead_tech', 'tech')),
    is_active           boolean not null default true,
    cert_number         text,
    cert_type           text,
    can_sign            boolean not null default false,
    can_sign_inspection boolean not null default false,
    created_at          timestamptz not null default now(),
    updated_at          timestamptz not null default now()
);

create table hf_perf_events (
    id          text primary key default gen_random_uuid()::text,
    org_id      text references organizations (id),
    app_name    text,
    tab_name    text,
    action      text,
    os_name     text,
    app_version text,
    occurred_at timestamptz,
    details     text,
    created_at  timestamptz not null default now()
);
